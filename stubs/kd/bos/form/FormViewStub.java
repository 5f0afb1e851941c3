// Stand-in for the host platform's API: an in-memory IFormView. It holds its model, controls and form
// show parameter, and records what the code shows (notifications, messages, forms, loading),
// the visibility it sets and the fields it refreshes, for a caller to read back.
package kd.bos.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/**
 * Records each call instead of drawing anything: visibility per key (last set wins), refreshed
 * fields in call order, and shown forms, messages and notifications in lists a caller reads back.
 * Controls are kept by key, so adding two with one key keeps the later. The page id is a random
 * UUID without dashes, made once per instance, and a success notification's duration is dropped.
 */
public class FormViewStub implements IFormView {

    private final String entityId;

    private final IDataModel model;

    private final String pageId = UUID.randomUUID().toString().replace("-", "");

    private FormShowParameter formShowParameter = new FormShowParameter();

    private final Map<String, Control> controls = new HashMap<>();

    private final Map<String, Boolean> visible = new HashMap<>();

    private final List<String> updatedViews = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    private final List<String> messages = new ArrayList<>();

    private final List<String> successNotifications = new ArrayList<>();

    private final List<String> errorNotifications = new ArrayList<>();

    private final List<String> tipNotifications = new ArrayList<>();

    private LocaleString loading;

    public FormViewStub(String entityId, IDataModel model) {
        this.entityId = entityId;
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public void addControl(Control control) {
        controls.put(control.getKey(), control);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /** The visibility last set for the key, or null if never set. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    @Override
    public void updateView(String key) {
        updatedViews.add(key);
    }

    @Override
    public void updateView(String key, int rowIndex) {
        updatedViews.add(key + "#" + rowIndex);
    }

    /** Refreshed fields in order: "key" for a header field, "key#row" for an entry cell. */
    public List<String> getUpdatedViews() {
        return updatedViews;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void showLoading(LocaleString tip) {
        loading = tip;
    }

    @Override
    public void showMessage(String msg) {
        messages.add(msg);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public void showSuccessNotification(String msg, int duration) {
        successNotifications.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        errorNotifications.add(msg);
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }

    @Override
    public void showTipNotification(String msg) {
        tipNotifications.add(msg);
    }

    public List<String> getTipNotifications() {
        return tipNotifications;
    }
}
