package com.ixledex.model.asset;

import com.ixledex.IxleDex;
import com.ixledex.io.ParserUtils;
import com.ixledex.threading.Task;

import java.io.IOException;

/**
 * Holds a resource that is loaded asynchronously by a {@link Task}.
 */
public abstract class AsyncAsset<T> implements Task.StateChangeListener<T> {
    /**
     * Set at most once, through setTask.
     */
    protected Task<T> task;
    public final String assetId;
    private OnLoad<T> loadListeners;
    /**
     * Volatile, so readers on other threads see a value set by the worker.
     */
    private volatile T value;

    /**
     * Creates an already loaded asset without a task; task state queries then throw
     * NullPointerException.
     */
    public AsyncAsset(T value, String assetId) {
        this.assetId = assetId;
        this.task = null;
        this.value = value;
    }

    protected AsyncAsset(String assetId) {
        this(assetId, (Task<T>) null);
    }


    public AsyncAsset(String assetId, Task<T> task) {
        this.assetId = assetId;
        setTask(task);
    }

    final void setTask(Task<T> task) {
        // A task can be assigned only once; any later call throws, even one passing null.
        if (this.task != null) throw new IllegalStateException();
        if (task != null) {
            task.addStateChangeListener(this);
        }
        this.task = task;
    }

    /**
     * Return the resource if it is loaded; otherwise queue its task
     * if it is waiting, and return null.
     */
    public final T get() {
        T result = value;
        // The state is checked again under the lock, so only one caller resets and queues a
        // waiting task.
        if (result == null && task.getState() == Task.TaskState.Waiting) {
            synchronized (this) {
                if (task.getState() == Task.TaskState.Waiting) {
                    task.reset();
                    IxleDex.get().requestWorker().queue(task);
                }
            }
        }
        // Normally still null right after queuing; the value arrives when the task reaches Ready.
        return value;
    }

    /**
     * Return the resource ID.
     */
    public final String getID() {
        return assetId;
    }

    /**
     * Return the resource, if it is loaded, or null.
     */
    public final T getIfLoaded() {
        return value;
    }

    /**
     * Return the load state.
     */
    public final Task.TaskState getLoadState() {
        return this.task.getState();
    }

    /**
     * Return the resource, processing its task in the current thread if it is not loaded.
     */
    @Deprecated
    public final T getSync() throws IOException {
        T result = getIfLoaded();

        // if the asset was not created yet, create it sync
        if (result == null) {
            if (task.isComputing()) {
                // wait for the task running in another thread to finish,
                // so that the resource is not produced twice
                while (task.isComputing()) {
                    //noinspection CallToThreadYield
                    ParserUtils.yield();
                }
            }

            result = this.value;

            if (result == null) {
                try {
                    // not computing anymore.. sync now
                    result = task.process();
                    set(result);
                } catch (Throwable exc) {
                    throw ParserUtils.toIOException(exc);
                }
            }
        }

        return result;
    }

    /**
     * Return true if the task state is {@link Task.TaskState#Failed}.
     */
    public final boolean isFailed() {
        return task.getState() == Task.TaskState.Failed;
    }

    /**
     * Return true if the resource is already loaded.
     */
    public final boolean isLoaded() {
        return getIfLoaded() != null;
    }

    /**
     * Return if the task is running for this resource.
     */
    public final boolean isLoading() {
        return task.isComputing();
    }

    /**
     * Called when a new, non-null resource has been set.
     */
    protected abstract void notifyLoad(T entity);

    /**
     * Add a listener to be notified when the resource is loaded
     */
    public final void onLoad(OnLoadListener<T> listener) {
        synchronized (this) {
            // Created lazily under the lock; adding and firing happen outside it.
            if (loadListeners == null) {
                loadListeners = new OnLoad<>();    //create the firing list, if needed
            }
        }
        loadListeners.addOnLoadListener(listener);

        //also fire now with the current resource
        loadListeners.fireLoad(getIfLoaded());
    }

    /**
     * Handle the internal state when the task
     * processing the resource changes.
     */
    @Override
    public final void onStateChange(final Task<T> task, final Task.TaskState state) {
        // Only the own task's Ready state copies its result; other states and tasks are ignored.
        if (task == this.task) {
            if (state == Task.TaskState.Ready) {
                set(this.task.get());
            }
        }
    }

    /**
     * Set the resource and notify the listeners.
     *
     * @return The previous resource if it changed, otherwise null
     */
    public final T set(T entity) {
        // Compared by identity: setting the same instance returns null and notifies nobody.
        if (this.value != entity) {
            T original = this.value;
            this.value = entity;

            if (entity == null ) {
                // Clearing needs a task, which is reset so the resource can be loaded again.
                if ( task == null ) throw new IllegalArgumentException();
                task.reset();
            } else {
                notifyLoad(entity);
            }

            if (loadListeners != null) {
                // fire the listeners:
                loadListeners.fireLoad(entity);
            }
            // Null both when nothing was set before and when the value is unchanged.
            return original;
        }

        return null;
    }
}
