// Stand-in for the host platform's API (kd.bos.entity): an app is known by its number, which is also its id here.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }

    public static class AppInfo {
        private final String number;

        AppInfo(String number) {
            this.number = number;
        }

        public String getId() {
            return number;
        }
    }
}
