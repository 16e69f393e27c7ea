/*
 * Holds one thread reference behind synchronized get and clear, so every thread sees the same
 * value.
 */
package com.ellefen.xquery.xqueryinstaller;

class ThreadHolder {
    private Thread thread;

    ThreadHolder(Thread t) {
        thread = t;
    }

    synchronized Thread getThread() {
        return thread;
    }

    /**
     * After clear, getThread returns null.
     */
    synchronized void clear() {
        thread = null;
    }
}
