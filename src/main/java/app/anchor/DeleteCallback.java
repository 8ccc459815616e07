/*
 * Sends the delete request for one anchor id and, when the reply's first value is error code 0,
 * removes the local file for the id given as the second value.
 */
package app.anchor;

import app.json.JsonItem;
import app.json.Request;
import app.json.ResponseListener;
import app.util.ApiService;

class DeleteCallback implements ResponseListener {
    @Override
    public void onComplete(Request request) {
        if (request.sent) {
            JsonItem json = request.parseResponse();
            int errCode = json.getIntAt(0);
            if (errCode == 0) {
                long anchorsId = json.getLongAt(1);
                AnchorManager.getInstance().deleteLocal(anchorsId);
            }
        }
    }

    public void requestDelete(long id) {
        ApiService.deleteAnchor(0, id, this);
    }
}
