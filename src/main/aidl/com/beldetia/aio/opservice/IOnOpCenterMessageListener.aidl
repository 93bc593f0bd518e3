package com.beldetia.aio.opservice;

// A client's listener for the op center's messages (JSON with a "type"); returns the client's result.
interface IOnOpCenterMessageListener {
    int onReceiveOpCenterMessage(String jsonStr);
}
