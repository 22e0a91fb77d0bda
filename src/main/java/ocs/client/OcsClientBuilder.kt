/*
 * Declares the client builder for the OcsClient Api descriptor, with all behaviour inherited from
 * Api.AbstractClientBuilder.
 */
package ocs.client

import com.oplus.ocs.base.common.api.Api

class OcsClientBuilder : Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>()
