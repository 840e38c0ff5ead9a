/*
 * Keeps an Evernote user-store and note-store client pair behind one shared reentrant lock, so
 * each getter hands out a client only after taking the lock, and the caller must call releaseLock
 * once per getter call.
 */
package org.dorvitor.mod.evernote.rep;

import com.evernote.clients.NoteStoreClient;
import com.evernote.clients.UserStoreClient;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ENClientRep {
    private UserStoreClient mUserStore;
    private NoteStoreClient mNoteStore;
    /**
     * Guards both clients; being reentrant, one thread may fetch both clients but must then
     * release twice.
     */
    private Lock mLock;
    private Boolean mIsExpired;

    public ENClientRep(UserStoreClient aUserStore, NoteStoreClient aNoteStore) {
        mLock       = new ReentrantLock();
        mIsExpired  = false;
        mNoteStore  = aNoteStore;
        mUserStore  = aUserStore;
    }

    /**
     * Blocks until the lock is free; an interrupt while waiting throws and leaves the lock
     * untaken.
     */
    public UserStoreClient getUserStoreAndLockRep() throws InterruptedException {
        mLock.lockInterruptibly();
        return mUserStore;
    }

    public NoteStoreClient getNoteStoreAndLockRep() throws InterruptedException {
        mLock.lockInterruptibly();
        return mNoteStore;
    }

    public void releaseLock() {
        // Throws IllegalMonitorStateException if the calling thread does not hold the lock.
        mLock.unlock();
    }

    @Override
    protected void finalize() throws Throwable {
    }

    public boolean isExpired() {
        return mIsExpired;
    }

}
