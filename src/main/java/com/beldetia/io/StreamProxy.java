package com.beldetia.io;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;

/**
 * File       : StreamProxy.java
 * Description: This file should define a proxy of input-output stream, which dispatch stream change events from another thread.
 */
public class StreamProxy implements IStreamable, IStreamListener, Runnable {
    /** Stream buffer thread */
    protected HandlerThread mDispatchThread;
    /** Stream buffer dispatch handler */
    protected Handler mDispatchHandler;
    /** Stream buffer dispatch thread id */
    protected volatile int mDispatchThreadId = -1;
    /** Readable stream object */
    protected IStreamable mStream;
    /** Stream state changed listener object */
    protected IStreamStateChangedListener mStreamStateChangedListener;
    /** Input stream reading listener object */
    protected IStreamReadListener mStreamReadListener;
    /** Buffers queue lock */
    protected Object mBufferLock;
    /** Buffers queue */
    protected ArrayDeque<BufferPointer> mBuffers;
    /** Current buffer pointer  */
    protected BufferPointer mCurrentBufferPointer;

    /**
     * Constructor.
     *
     * @param stream Target readable stream
     */
    public StreamProxy(IStreamable stream) {
        mStream = stream;
        mBufferLock = new Object();
        // 16 is only the initial capacity; the deque grows as buffers queue up.
        mBuffers = new ArrayDeque<>(16);
        mCurrentBufferPointer = null;
    }

    /**
     * Get target stream.
     *
     * @return Target stream.
     */
    public IStreamable getStream() {
        return mStream;
    }

    /**
     * Enable stream buffers dispatch thread
     *
     * @param enabled Flag for thread enable
     */
    public void enableDispatchThread(boolean enabled) {
        // Enabling while a thread exists does nothing, so only one dispatch thread runs at a time.
        if (enabled) {
            if (mDispatchThread==null) {
                mDispatchThread = new HandlerThread("StreamProxy Dispatch Thread");
                mDispatchThread.start();
                mDispatchHandler = new Handler(mDispatchThread.getLooper());
                // run is posted once and occupies this looper until its id goes stale.
                mDispatchHandler.post(this);
            }
        }
        else {
            if (mDispatchThread!=null) {
                // Bumping the id makes the running loop see a mismatch and return; without it
                // quitSafely would never take effect, because the looper is still inside run.
                ++mDispatchThreadId;
                mDispatchThread.quitSafely();
                mDispatchThread = null;
                mDispatchHandler = null;
            }
        }
    }

    @Override
    public void run() {
        // Loops until the thread id is changed by enableDispatchThread(false)
        int threadId = ++mDispatchThreadId;
        // Each run takes its own id, so a loop started earlier exits once a newer enable or
        // disable increments the counter. A disable drops the thread too, so a run that starts
        // after it exits at once.
        while (threadId==mDispatchThreadId && Thread.currentThread()==mDispatchThread) {
            // The size is checked outside the lock and the poll is done inside it, where writers
            // in onStreamRead also synchronize.
            if (mBuffers!=null&&mBuffers.size()>0) {
                synchronized (mBufferLock) {
                    mCurrentBufferPointer=mBuffers.pollFirst();
                }
                if (mStreamReadListener!=null) {
                    // The listener is expected to call getReadBuffer on this proxy during the
                    // callback; mCurrentBufferPointer is valid only until it is cleared below.
                    mStreamReadListener.onStreamRead(this);
                }
                mCurrentBufferPointer=null;
            }
        }
    }

    @Override
    public void onStreamStateChanged(IStreamable stream, int state) {
        // State changes are acted on only while a state listener is set; without one the dispatch
        // thread is neither started nor stopped here.
        if (mStreamStateChangedListener!=null) {
            mStreamStateChangedListener.onStreamStateChanged(this, state);

            // On state 3 the queue is emptied before dispatch starts, so buffers from an earlier
            // session are not delivered; every other state stops dispatch.
            if (state==3) {
                synchronized (mBufferLock) {
                    if (!mBuffers.isEmpty()) {
                        mBuffers.clear();
                    }
                }
                enableDispatchThread(true);
            }
            else {
                enableDispatchThread(false);
            }
        }
    }

    @Override
    public void onStreamRead(IStreamable stream) {
        synchronized (mBufferLock) {
            final BufferPointer pointer = new BufferPointer();
            stream.getReadBuffer(pointer);
            // The copy keeps queued data intact if the source stream reuses its buffer; offset and
            // count still refer to positions in the copy.
            pointer.buffer=pointer.buffer.clone();
            mBuffers.offerLast(pointer);
        }
    }

    @Override
    public void open() {
        if (mStream!=null) {
            mStream.open();
        }
    }

    @Override
    public void close() {
        if (mStream!=null) {
            mStream.close();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int count) {
        if (mStream!=null) {
            return mStream.read(buffer, offset, count);
        }
        return 0;
    }

    @Override
    public int write(byte[] buffer, int offset, int count) {
        if (mStream!=null) {
            return mStream.write(buffer, offset, count);
        }
        return 0;
    }

    @Override
    public int writeChannel(int channel, byte[] buffer, int offset, int count) {
        // Always returns 0 and does not forward to the wrapped stream.
        return 0;
    }

    @Override
    public void getReadBuffer(BufferPointer outBufPtr) {
        // Leaves outBufPtr untouched when no buffer is currently being dispatched.
        if (outBufPtr!=null&&mCurrentBufferPointer!=null) {
            outBufPtr.buffer=mCurrentBufferPointer.buffer;
            outBufPtr.offset=mCurrentBufferPointer.offset;
            outBufPtr.count=mCurrentBufferPointer.count;
        }
    }

    @Override
    public void setOnStreamStateChangedListener(IStreamStateChangedListener listener) {
        mStreamStateChangedListener=listener;
        if (mStream!=null) {
            // The proxy registers itself on the wrapped stream so events pass through it; a null
            // listener unregisters the proxy as well.
            mStream.setOnStreamStateChangedListener(listener==null?null:this);
        }
    }

    @Override
    public void setOnStreamReadListener(IStreamReadListener listener) {
        mStreamReadListener=listener;
        if (mStream!=null) {
            // Reads from the wrapped stream then arrive at onStreamRead(IStreamable) and are
            // queued for the dispatch thread.
            mStream.setOnStreamReadListener(listener==null?null:this);
        }
    }

    @Override
    public Context getContext() {
        if (mStream!=null) {
            return mStream.getContext();
        }
        return null;
    }

    @Override
    public boolean isOpen() {
        if (mStream!=null) {
            return mStream.isOpen();
        }
        return false;
    }

    @Override
    public String getAddress() {
        if (mStream!=null) {
            return mStream.getAddress();
        }
        return null;
    }

    @Override
    public void setAddress(String address) {
        if (mStream!=null) {
            mStream.setAddress(address);
        }
    }

    @Override
    public void onStreamRead(int channel, IStreamable stream) {

    }

    @Override
    public boolean isEnabled() {
        if (mStream!=null) {
            return mStream.isEnabled();
        }
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mStream!=null) {
            mStream.setEnabled(enabled);
        }
    }
}
