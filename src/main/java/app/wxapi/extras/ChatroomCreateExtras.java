/*
 * Response object filled from an Android Bundle: the base class reads its own fields first, then
 * the chatroom-creation extra message is read.
 */
package app.wxapi.extras;

import android.os.Bundle;

import wxbase.BaseResponse;

public class ChatroomCreateExtras extends BaseResponse {
    public String chatRoomExtMsg;
    
    public ChatroomCreateExtras(Bundle args) {
        fromBundle(args);
    }
    
    @Override
    public void fromBundle(Bundle args) {
        super.fromBundle(args);
        // Bundle.getString yields null when the key is absent.
        this.chatRoomExtMsg = args.getString("_wxapi_create_chatroom_ext_msg");
    }
}
