// Stand-in for the WeChat OpenSDK's event handler (obfuscated name j7.b_2).
package j7;

public interface b_2 {
    void onReq(f7.a_2 req);

    void onResp(f7.b_2 resp);
}
