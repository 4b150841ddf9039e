/*
 * Runs one geo data download at a time on the SDK task queue and passes its updates to registered
 * listeners. startTask creates a Task whose inner callback carries the task id and routes each
 * update through dispatchUpdate to notifyCallbacks. The Task starts the native download with the
 * app data directory, and dispatchProgress and dispatchResult post each update onto the task queue
 * before it changes any state. Most methods assert they run on that queue. A done update clears
 * the listener list and releases currentTask, so the next startTask can go ahead.
 */
package cc.evrofen.sdk;

import cc.evrofen.common.AppContext;
import cc.evrofen.common.Log;

import java.util.LinkedList;

class GeoDownloadSchedule {
    /**
     * Rises by one for each created task; the inner callback captures the id so notifyCallbacks
     * can assert the update belongs to currentTask.
     */
    private int nextTaskId = 0;
    private Task currentTask=null;

    /**
     * Listeners for the current task, cleared on a done update so they are not carried into the
     * next task.
     */
    private final LinkedList< Sdk.GeoDownloadCallback> callbacks =new LinkedList<>();

    GeoDownloadSchedule() {
    }

    Task startTask(Sdk.GeoDownloadCallback callback) {
        assert (Sdk.taskQueue.isInQueue());
        // Only a task still in Downloading blocks a new start; a task already in Done is replaced.
        if(currentTask != null && currentTask.getState() == Task.TaskState.Downloading) {
            Log.e("Sfox.Geo", "startTask: already has Task[" + currentTask.id + "] running");
            return null;
        } else {
            Task task;
            // Captured by the inner callback, so each update carries the id of the task that
            // produced it.
            final int id = nextTaskId++;
            task = new Task(id, new Sdk.GeoDownloadCallback() {
                @Override
                public void onUpdate(Sdk.GeoDownloadInfo data) {
                    GeoDownloadSchedule.dispatchUpdate(GeoDownloadSchedule.this, id, data);
                }
            });

            currentTask = task;
            // A null callback still starts the task; listeners can be attached later with
            // addCallback.
            if (callback != null) {
                callbacks.add(callback);
            }
            task.start();
            return currentTask;
        }
    }

    /**
     * Returns false when there is no task or its handle was already released; cancelling does not
     * clear currentTask, only a done update in notifyCallbacks does.
     */
    Boolean cancelTask() {
        assert (Sdk.taskQueue.isInQueue());
        if(currentTask != null) {
            return currentTask.cancel();
        } else {
            return false;
        }
    }

    /**
     * With no current task the callback is not stored and false is returned.
     */
    boolean addCallback(Sdk.GeoDownloadCallback callback) {
        assert (Sdk.taskQueue.isInQueue());
        if(currentTask != null) {
            callbacks.add(callback);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true whenever a task exists, because the result of LinkedList.remove is not checked,
     * even if the callback was never registered.
     */
    boolean removeCallback(Sdk.GeoDownloadCallback callback) {
        assert (Sdk.taskQueue.isInQueue());
        if(currentTask != null) {
            callbacks.remove(callback);
            return true;
        } else {
            return false;
        }
    }

    Task getTask() {
        assert (Sdk.taskQueue.isInQueue());
        return currentTask;
    }

    /**
     * Static bridge that the Task's inner callback uses to reach the private notifyCallbacks.
     */
    static void dispatchUpdate(GeoDownloadSchedule self, int taskId, Sdk.GeoDownloadInfo info) {
        self.notifyCallbacks(taskId, info);
    }

    private void notifyCallbacks(int taskId, Sdk.GeoDownloadInfo info) {
        assert (Sdk.taskQueue.isInQueue());
        assert (currentTask != null);
        assert (currentTask.id == taskId);

        // Listeners are copied first so one can add or remove listeners during delivery, and so
        // clearing on done does not drop this final notification.
        final LinkedList<Sdk.GeoDownloadCallback> notifyList = new LinkedList<>();
        notifyList.addAll(callbacks);
        if(info.isDone) {
            callbacks.clear();
        }

        for(Sdk.GeoDownloadCallback callback: notifyList) {
            try {
                // An exception from one listener is logged, and the remaining listeners are still
                // called.
                callback.onUpdate(info);
            } catch (Exception ex) {
                Log.e("Sfox.Geo", "Task[" + taskId + "] onUpdate exception", ex);
            }
        }

        if(info.isDone) {
            // If a listener started a new task during the final update (allowed because this task
            // is already Done), currentTask holds the new one and the id check keeps it.
            if(currentTask != null && currentTask.id == taskId) {
                currentTask = null;
            }
        }
    }

    /**
     * Wraps one native download: its handle, state and latest progress snapshot. Each update goes
     * to the schedule's callback on the task queue.
     */
    static class Task {
        enum TaskState {
            Init,
            Downloading,
            Done
        }

        TaskState state=TaskState.Init;
        final int id;
        /**
         * Zero means no native download is held; cancel, finishWithError and finalize zero it
         * before releasing, so later checks skip it.
         */
        private long nativeHandle =0;
        final Sdk.GeoDownloadCallback callback;
        /**
         * Snapshot with no phase, zero counts and no error, returned by getInfo until progress
         * arrives.
         */
        Sdk.GeoDownloadInfo info =new Sdk.GeoDownloadInfo(false,null,0, 0, 0, 0,null);

        Task(int id, Sdk.GeoDownloadCallback callback) {
            this.id = id;
            this.callback = callback;
        }

        private void setState(TaskState state) {
            assert (Sdk.taskQueue.isInQueue());
            this.state = state;
        }

        TaskState getState() {
            assert (Sdk.taskQueue.isInQueue());
            return state;
        }

        /**
         * Posts the update to the task queue instead of applying it on the calling thread.
         */
        public void dispatchProgress(String phase, long phaseSize, long phaseTotal, long allSize, long allTotal) {
            Sdk.taskQueue.async(()->updateProgress(phase, phaseSize, phaseTotal, allSize, allTotal));
        }

        public void dispatchResult(Error<Sdk.GeoDownloadErrorReason> error) {
            Sdk.taskQueue.async(()->finishWithError(error));
        }


        /**
         * doStart returns the handle kept in nativeHandle; both release calls take that handle.
         */
        private native long doStart(String dataDir);
        private native void    doCancelAndDestory(long handle);
        private native void    doDestory(long handle);


        private void finishWithError(Error<Sdk.GeoDownloadErrorReason> error) {
            // The done snapshot keeps the last phase and counts, so listeners see where the
            // download stopped, and adds the error.
            this.info =new Sdk.GeoDownloadInfo(true, this.info.phase,
                    this.info.phaseSize, this.info.phaseTotal, this.info.allSize, this.info.allTotal,error);
            // Set before notifying, so a listener may start a new task from inside the final
            // update.
            setState(TaskState.Done);

            // After cancel the handle is already zero, and nothing more is released here.
            if(nativeHandle !=0) {
                final long handle = nativeHandle;
                nativeHandle =0;
                doDestory(handle);
            }

            callback.onUpdate(info);
        }

        private void updateProgress(String phase, long phaseSize, long phaseTotal, long allSize, long allTotal) {
            this.info =new Sdk.GeoDownloadInfo(false, phase, phaseSize, phaseTotal, allSize, allTotal,
                    null);
            callback.onUpdate(info);
        }

        /**
         * Releases the handle but leaves the state at Downloading; Done comes only from a
         * dispatched result.
         */
        boolean cancel() {
            assert (Sdk.taskQueue.isInQueue());
            if(nativeHandle==0) {
                Log.e("Sfox.Geo", "Task["+id+"]: already canceled");
                return false;
            }

            final long handle = nativeHandle;
            nativeHandle =0;
            doCancelAndDestory(handle);
            return true;
        }

        @Override
        protected void finalize() {
            if(nativeHandle!=0) {
                final long handle= nativeHandle;
                nativeHandle =0;
                doCancelAndDestory(handle);
            }
        }


        Sdk.GeoDownloadInfo getInfo() {
            assert (Sdk.taskQueue.isInQueue());
            return info;
        }

        void start() {
            assert (Sdk.taskQueue.isInQueue());

            // A task starts only once; any later start throws because the state has left Init.
            if(state != TaskState.Init) {
                final String info = stateName(state);
                Log.e("Sfox.Geo", "Task["+id+"]: cant`t start in state: " + info);
                throw new RuntimeException("cant`t start in state: " + info);
            } else {
                setState(TaskState.Downloading);
                assert(nativeHandle ==0);
                nativeHandle =doStart(AppContext.dataDir().getAbsolutePath());
            }
        }

        private static String stateName(TaskState state) {
            switch (state) {
                case Init:
                    return "Init";
                case Downloading:
                    return "Downloading";
                case Done:
                    return "Done";
            }
            return "Unknown";
        }

    }
}
