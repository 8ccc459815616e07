package signin;

import api.Api;

/**
 * Options of SignInApi.internalApi.
 */
public interface CityMenuHost extends Api.ApiOptions {
}
