package com.renrador.tool;

/**
 * Listener interface with a method passing back a result.
 */
public interface OnTaskCompleted {
    /**
     * Passes back the result of a finished task.
     * @param data the result
     */
    abstract void onTaskCompleted(String data);
}
