/*
 * Keeps a process-wide registry of named IBinder objects and of named groups that list those
 * names. register adds a binder only under a name not yet taken, and links to its death so the
 * entry is removed when the remote process dies. unregister and the death callback both remove the
 * name from every group list. Concurrent maps and copy-on-write lists let these calls run from
 * several threads. The instance is created lazily with double-checked locking on the volatile
 * field.
 */
package app.binder;

import android.os.IBinder;
import android.os.RemoteException;

import app.launch.ObserveLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinderDispatcher {
    public volatile static BinderDispatcher mInstance;
    public Map<String, IBinder> mRemoteTransfers = new ConcurrentHashMap<>(); // transferName->IBinder Pair
    public Map<String, List<String>> mRemoteTransferGroups = new ConcurrentHashMap<>(); // groupName->transferName List Pair

    public static BinderDispatcher getInstance() {
        if (mInstance == null) {
            synchronized (BinderDispatcher.class) {
                if (mInstance == null) {
                    mInstance = new BinderDispatcher();
                }
            }
        }
        return mInstance;
    }

    public IBinder getBinder(String name) {
        return mRemoteTransfers.get(name);
    }

    /**
     * Group lists are touched only when the name was actually registered.
     */
    public final void unregister(String name) {
        IBinder binder = mRemoteTransfers.remove(name);
        if (binder != null) {
            removeFromGroups(name);
        }
    }

    /**
     * Removes the name from each group's list. Lists that end up empty stay in the group map.
     */
    private void removeFromGroups(String name) {
        for (List<String> values : mRemoteTransferGroups.values()) {
            values.remove(name);
        }
    }


    /**
     * Returns true only if the name was free. For a name already taken, the first binder stays and
     * the group is left unchanged, but a death recipient is still linked to the rejected binder.
     * The group must be non-null, because ConcurrentHashMap rejects null keys.
     */
    public boolean register(String name, IBinder binder, String group) {
        boolean exist = true;
        try {
            // When the remote process dies, the name is removed from the transfer map and its
            // group lists, but only while it still maps to this binder.
            binder.linkToDeath(() -> {
                if (mRemoteTransfers.remove(name, binder)) {
                    removeFromGroups(name);
                }
            }, 0);
        } catch (RemoteException e) {
            ObserveLog.error("Dispatcher", e.toString());
        } finally {
            // The binder is registered even when linking to its death fails
            exist = mRemoteTransfers.putIfAbsent(name, binder) != null;
            if (!exist) {
                addToGroup(name, group);
            }
        }
        ObserveLog.debug("Dispatcher", "registerRemoteTransfer: registerSuccess:" + !exist);
        return !exist;
    }

    /**
     * Gives the group-name to transfer-name map in its toString form.
     */
    public String describeGroups() {
        return mRemoteTransferGroups.toString();
    }

    /**
     * key is the transfer name and value is the group name. The group's list is created on first
     * use. Calling this directly can add the same name to a list twice.
     */
    public final void addToGroup(String key,String value){
        List<String> values = mRemoteTransferGroups.computeIfAbsent(value, k -> new CopyOnWriteArrayList<>());
        values.add(key);
    }
}
