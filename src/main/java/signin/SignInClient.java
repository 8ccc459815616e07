/*
 * Declares a sign-in client that can receive a SignInResult and be told to complete.
 */
package signin;

import api.Api;
import result.SignInResult;

public interface SignInClient extends Api.Client {
    void deliverResult(SignInResult objectList);
    void complete() ;
}
