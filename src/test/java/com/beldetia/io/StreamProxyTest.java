/*
 * Tests StreamProxy with a UsbStream subclass whose helpers call the stream's listeners as a
 * device would. Reads reach the proxy's listener on its dispatch thread only after the stream
 * reports state 3, and the proxy copies the bytes. Closing stops dispatch. A dispatch thread that
 * is disabled before its run starts still ends.
 */
package com.beldetia.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.beldetia.HostPart;
import com.beldetia.io.usb.UsbStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;

/** StreamProxy. */
@RunWith(RobolectricTestRunner.class)
public class StreamProxyTest {
    /** A USB stream whose device reads the given bytes. */
    static class DeviceStream extends UsbStream {
        DeviceStream(Application app) {
            super(app);
        }

        void opened() {
            // State 3 is "opened" in the codes listed on IStreamable.
            mStateChangedListener.onStreamStateChanged(this, 3);
        }

        void read(byte[] data) {
            mBufferRead = data;
            mSizeHasRead = data.length;
            // Fills the fields a read leaves behind, then notifies the read listener as the device
            // would.
            mReadListener.onStreamRead(this);
        }
    }

    @Test
    public void readsReachTheListenerOnTheDispatchThreadAfterOpening() {
        DeviceStream stream = new DeviceStream(RuntimeEnvironment.getApplication());
        StreamProxy proxy = new StreamProxy(stream);
        List<Integer> states = new CopyOnWriteArrayList<>();
        List<String> reads = new CopyOnWriteArrayList<>();
        proxy.setOnStreamStateChangedListener((st, state) -> states.add(state));
        proxy.setOnStreamReadListener(st -> {
            BufferPointer pointer = new BufferPointer();
            st.getReadBuffer(pointer);
            reads.add(Thread.currentThread().getName() + ":"
                    + Arrays.toString(Arrays.copyOfRange(pointer.buffer, pointer.offset, pointer.count)));
        });
        // A read from before the stream opened is not dispatched.
        stream.read(new byte[]{7});
        stream.opened();
        byte[] data = {1, 2, 3};
        stream.read(data);
        // Changing the caller's array after the read does not change the expected [1, 2, 3], so
        // the proxy must copy the bytes before dispatching.
        data[0] = 9;
        HostPart.await(() -> reads.size() == 1);
        assertEquals("StreamProxy Dispatch Thread:[1, 2, 3]", reads.get(0));

        stream.setEnabled(false);
        stream.close();
        // Passing -2 by hand reports the close; the proxy must record it and drop its dispatch
        // thread.
        proxy.onStreamStateChanged(stream, -2);
        assertEquals(Arrays.asList(3, -2), states);
        assertTrue(proxy.mDispatchThread == null);
        // Only the read made after opening was dispatched.
        assertEquals(1, reads.size());
    }

    @Test
    public void dispatchDisabledBeforeItsRunStartsEndsItsThread() throws Exception {
        CountDownLatch disabled = new CountDownLatch(1);
        StreamProxy proxy = new StreamProxy(new DeviceStream(RuntimeEnvironment.getApplication())) {
            @Override
            public void run() {
                try {
                    // Holds run back until the test has disabled dispatch, so disabling happens
                    // before the thread's loop begins.
                    disabled.await();
                } catch (InterruptedException e) {
                    return;
                }
                super.run();
            }
        };
        proxy.enableDispatchThread(true);
        Thread thread = proxy.mDispatchThread;
        proxy.enableDispatchThread(false);
        disabled.countDown();
        // Waits at most 2 s, so a thread that never ends fails the test instead of hanging it.
        thread.join(2000);
        assertFalse(thread.isAlive());
    }
}
