/*
 * Provides a batch lock over a set of string keys, recorded as one map in an application cache
 * under lockCacheKey. lock() takes an account-wide distributed lock, then for each key either
 * claims it by writing operation, time and instance id, or records it as failed with the holder's
 * operation and a message. lock() does not throw for a held key; failures show up only through
 * getLockFailedKeys and the two failure maps. unlock() removes the claimed keys under the same
 * distributed lock and from time to time purges expired entries, and close() calls it.
 */
package kd.macc.cad.common.lock;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.instance.Instance;
import kd.bos.monitor.service.LivingServiceUtils;
import kd.bos.servicehelper.TimeServiceHelper;

public class RedisBatchLock implements AutoCloseable {
	/**
	 * Operation name written into each claimed entry and shown to other callers whose keys
	 * collide; defaults to the class name.
	 */
	private String oprationKey = RedisBatchLock.class.getName();

	/**
	 * Keys this instance claimed; unlock() releases exactly these and then replaces the set.
	 */
	private Set<String> lockSucessKeys = new HashSet<>(16);

	private Set<String> lockFailedKeys = new HashSet<>(16);

	/**
	 * For each failed key, the operation that currently holds it, read from its cache entry.
	 */
	private Map<Object, String> lockFailIdMutOpKeyMap = new HashMap<>(16);

	/**
	 * For each failed key, the localized message with the holder's operation filled in.
	 */
	private Map<Object, String> lockFailIdMsgMap = new HashMap<>(16);

	/** 过期时间(分钟) */
	private int expireTime = 15;

	/** 需要加锁的key */
	private Set<String> lockKeys;
	/** @LOCK_KEY_CACHE@ */
	private String lockCacheKey = "@LOCK_KEY_CACHE@";
	/**
	 * Cache region passed to AppCache.get; both the lock map and the purge timestamp live there.
	 */
	private String appId = "sca";
	/** 分布式锁key */
	private String dLockKey = "macc-RedisBatchLock-" + CacheKeyUtil.getAcctId();
	/**
	 * Purge timestamp is stored in the app cache without the lockCacheKey prefix, so all lock maps
	 * of one appId share one purge schedule, and a purge of one map delays purges of the others.
	 */
	private static String LAST_AUTO_CLEAR_TIME = "LASTAUTOCLEARTIME";

	/**
	 * Leaves lockKeys null; setLockKeys must be called before lock(), which iterates it directly.
	 */
	public RedisBatchLock() {
	}

	public RedisBatchLock(String oprationKey, Set<String> lockKeys, String appId, String lockCacheKey) {
		this.oprationKey = oprationKey;
		this.lockKeys = lockKeys;
		this.appId = appId;
		this.lockCacheKey = lockCacheKey;
	}

	/**
	 * Field initializers run first, so costTypeId is prefixed to the default cache key: 123 gives
	 * "123@LOCK_KEY_CACHE@", and a null id gives "null@LOCK_KEY_CACHE@".
	 */
	public RedisBatchLock(String oprationKey, Long costTypeId, Set<String> lockKeys, String appId) {
		this.oprationKey = oprationKey;
		this.lockKeys = lockKeys;
		this.appId = appId;
		this.lockCacheKey = costTypeId + lockCacheKey;
	}

	/**
	 * The distributed lock makes the read-modify-write of the shared cache map atomic across
	 * nodes; without it two callers could both see a key as free and both claim it.
	 */
	public void lock() {
		try(DLock dlock = DLock.create(this.dLockKey, this.getClass().getName() + "RedisBatchLock-lock-" + this.oprationKey)) {
			dlock.lock();
			getRedisLock();
		}
	}

	/**
	 * Must run under the distributed lock. Reads the whole map, decides key by key, and writes it
	 * back once at the end, so claims for all keys appear together.
	 */
	private void getRedisLock() {
		IAppCache cache = AppCache.get(appId);
		Date curDate = TimeServiceHelper.now();
		long curTime = curDate.getTime();
		// 获取已加锁到数据
		@SuppressWarnings("unchecked")
		Map<String, Object> lockKeyOPCacheMap = (Map<String, Object>) cache.get(lockCacheKey, Map.class);
		if (lockKeyOPCacheMap == null) {
			lockKeyOPCacheMap = new HashMap<>(16);
		}
		String errorMsgFmt = ResManager.loadKDString("正在执行%1$s操作，请稍后重试。", "RedisBatchLock_0",
				"fi-cal-mservice");
		for (String curLockKey : lockKeys) {
			Object opLockTime = lockKeyOPCacheMap.get(curLockKey);
			Long curLockTime = null;
			String curLockOp = "";
			String instanceId = "";
			if (opLockTime != null) {
				// Entries may be read back as a List or as an array; both hold operation, then
				// lock time, and the instance id is read only when a third element exists.
				if (opLockTime instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> opLockTimeList = (List<Object>) opLockTime;
					curLockOp = (String) opLockTimeList.get(0);
					curLockTime = (Long) opLockTimeList.get(1);
					if (opLockTimeList.size() >= 3) {
						instanceId = (String) opLockTimeList.get(2);
					}
				} else {
					Object[] opLockTimeObjs = (Object[]) opLockTime;
					curLockOp = (String) opLockTimeObjs[0];
					curLockTime = (Long) opLockTimeObjs[1];
					if (opLockTimeObjs.length >= 3) {
						instanceId = (String) opLockTimeObjs[2];
					}
				}
			}
			// 1、无锁记录；2、已过期；3、已停服。直接成功。
			boolean isCurLockSucess = curLockTime == null || isExpire(curTime, curLockTime)
					|| (StringUtils.isNotEmpty(instanceId) && !LivingServiceUtils.isInstanceAlive(instanceId));
			// Example with the default 15 minutes: a key claimed 20 minutes ago, or by an instance
			// that is no longer alive, is taken over with this operation, the current time and
			// this instance's id; a key claimed 5 minutes ago by a live instance fails.
			if (isCurLockSucess) {
				lockSucessKeys.add(curLockKey);
				lockKeyOPCacheMap.put(curLockKey, new Object[] { oprationKey, curTime, Instance.getInstanceId() });
			} else {
				lockFailedKeys.add(curLockKey);
				lockFailIdMutOpKeyMap.put(curLockKey, curLockOp);
				lockFailIdMsgMap.put(curLockKey, String.format(errorMsgFmt, curLockOp));
			}
		}
		// Written back even when every key failed; entries of failed keys stay as they were.
		cache.put(lockCacheKey, lockKeyOPCacheMap);
	}

	/**
	 * 解锁
	 *
	 * @param lockKeyStrs
	 */
	public void unlock(Set<String> lockKeyStrs) {
		// Returns before taking the distributed lock, so an extra unlock() or close() costs
		// nothing.
		if (lockKeyStrs.isEmpty()) {
			return;
		}
		try(DLock dlock = DLock.create(this.dLockKey, "RedisBatchLock-unlock-" + this.oprationKey)){
			dlock.lock();
			// 清除已解锁
			IAppCache cache = AppCache.get(appId);
			@SuppressWarnings("unchecked")
			Map<String, Object> lockKeyOPCacheMap = (Map<String, Object>) cache.get(lockCacheKey, Map.class);
			if (lockKeyOPCacheMap == null) {
				lockKeyOPCacheMap = new HashMap<>(16);
			}
			// Removal does not check the operation or instance recorded in the entry.
			for (String lockKey : lockKeyStrs) {
				lockKeyOPCacheMap.remove(lockKey);
			}
			cache.put(lockCacheKey, lockKeyOPCacheMap);
			// 处理未及时解锁数据
			autoUnlock();
		}
	}

	/**
	 * Releases only the keys claimed by lock(); failed keys and the failure maps are kept.
	 */
	public void unlock() {
		unlock(lockSucessKeys);
		// Replaced so that close() after an explicit unlock() finds an empty set.
		lockSucessKeys = new HashSet<>(16);
	}

	/**
	 * Runs inside unlock's distributed lock. The very first call only stamps the time; after that
	 * a purge happens at most once per expireTime minutes.
	 */
	private void autoUnlock() {
		IAppCache cache = AppCache.get(appId);
		Date curDate = TimeServiceHelper.now();
		long curTime = curDate.getTime();
		Long lastAutoClearTime = (Long) cache.get(LAST_AUTO_CLEAR_TIME, Long.class);
		if (lastAutoClearTime == null) {
			cache.put(LAST_AUTO_CLEAR_TIME, curTime);
			return;
		}
		boolean isExpire = isExpire(curTime, lastAutoClearTime);
		if (!isExpire) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> lockKeyOPCacheMap = (Map<String, Object>) cache.get(lockCacheKey, Map.class);
		if (lockKeyOPCacheMap == null) {
			lockKeyOPCacheMap = new HashMap<>(16);
		}
		Iterator<Entry<String, Object>> lockKeyOPIter = lockKeyOPCacheMap.entrySet().iterator();
		while (lockKeyOPIter.hasNext()) {
			Entry<String, Object> lockKeyOpCache = lockKeyOPIter.next();
			Object lockKeyOpValue = lockKeyOpCache.getValue();
			// A null entry keeps 0, so its age is the whole epoch time and it is purged.
			Long curLockTime = 0L;
			if (lockKeyOpValue != null) {
				if (lockKeyOpValue instanceof List) {
					@SuppressWarnings("unchecked")
					List<Object> opLockTimeList = (List<Object>) lockKeyOpValue;
					curLockTime = (Long) opLockTimeList.get(1);
				} else {
					Object[] opLockTimeObjs = (Object[]) lockKeyOpValue;
					curLockTime = (Long) opLockTimeObjs[1];
				}
			}
			if (isExpire(curTime, curLockTime)) {
				lockKeyOPIter.remove();
			}
		}
		cache.put(lockCacheKey, lockKeyOPCacheMap);
		// Stamped only after a real purge; skipped calls leave the old time.
		cache.put(LAST_AUTO_CLEAR_TIME, curTime);
	}

	public int getExpireTime() {
		return expireTime;
	}

	/**
	 * Minutes, read by isExpire on every check, including purges.
	 */
	public void setExpireTime(int lockWait) {
		this.expireTime = lockWait;
	}

	/**
	 * Releases claimed keys, so try-with-resources around lock() frees them even if the work
	 * throws.
	 */
	@Override
	public void close() {
		unlock();
	}

	/**
	 * true为已失效
	 *
	 * @param curTime  当前时间
	 * @param lockTime 加锁到时间
	 * @return 是否已失效
	 */
	private boolean isExpire(long curTime, Long lockTime) {
		if (lockTime == null) {
			return true;
		}
		// Whole minutes, truncated: with expireTime 15, an age of 899999 ms is 14 minutes and
		// still held, 900000 ms is 15 and expired. A lock time later than now gives a negative age
		// and counts as held.
		return ((curTime - lockTime) / 1000 / 60) >= expireTime;
	}

	public Set<String> getLockKeys() {
		return lockKeys;
	}

	public void setLockKeys(Set<String> lockKeys) {
		this.lockKeys = lockKeys;
	}

	/**
	 * Returns the live set; unlock() replaces it rather than clearing it, so a reference taken
	 * earlier still shows the old keys.
	 */
	public Set<String> getLockSucessKeys() {
		return lockSucessKeys;
	}

	public void setLockSucessKeys(Set<String> lockSucessKeys) {
		this.lockSucessKeys = lockSucessKeys;
	}

	public Set<String> getLockFailedKeys() {
		return lockFailedKeys;
	}

	public void setLockFailedKeys(Set<String> lockFailedKeys) {
		this.lockFailedKeys = lockFailedKeys;
	}

	public Map<Object, String> getLockFailIdMutOpKeyMap() {
		return lockFailIdMutOpKeyMap;
	}

	public void setLockFailIdMutOpKeyMap(Map<Object, String> lockFailIdMutOpKeyMap) {
		this.lockFailIdMutOpKeyMap = lockFailIdMutOpKeyMap;
	}

	public Map<Object, String> getLockFailIdMsgMap() {
		return lockFailIdMsgMap;
	}

	public void setLockCacheKey(String lockCacheKey) {
		this.lockCacheKey = lockCacheKey;
	}
}
