/*
 * Payment response that reads prepayId, returnKey and extData from a Bundle's _wxapi_payresp_ keys
 * after the base class reads its own fields.
 */
package pay.result;

import android.os.Bundle;

import f7.b_2;

public class PayResponse extends b_2 {
	public String extData;
	public String prepayId;
	public String returnKey;
	
	public PayResponse(Bundle paramBundle)
	  {
	    a(paramBundle);
	  }
	  
	  @Override
	  public void a(Bundle paramBundle)
	  {
	    super.a(paramBundle);
	    prepayId = paramBundle.getString("_wxapi_payresp_prepayid");
	    returnKey = paramBundle.getString("_wxapi_payresp_returnkey");
	    extData = paramBundle.getString("_wxapi_payresp_extdata");
	  }
}
