/*
 * Response object filled from an Android Bundle: the base class reads its own fields first, then
 * the chatroom-join extra message is read.
 */
package app.wxapi.extras;

import android.os.Bundle;

import wxbase.BaseResponse;

public class ChatroomJoinExtras extends BaseResponse {
    public String joinChatRoomExtMsg;
    
    public ChatroomJoinExtras(Bundle args) {
        fromBundle(args);
    }
    
    @Override
    public void fromBundle(Bundle args) {
        super.fromBundle(args);
        // Bundle.getString yields null when the key is absent.
        this.joinChatRoomExtMsg = args.getString("_wxapi_join_chatroom_ext_msg");
    }
}
