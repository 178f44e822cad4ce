/*
 * Stand-in for the e-signature service's Java REST client (not served by any registry).
 */
package com.adobe.sign.api;

import com.adobe.sign.model.agreements.AgreementCreationInfo;
import com.adobe.sign.model.agreements.AgreementCreationResponse;
import com.adobe.sign.utils.ApiException;
import com.adobe.sign.utils.Context;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MultivaluedMap;

public class AgreementsApi {

    /** Creates an agreement: POST /agreements with the JSON of info. */
    public AgreementCreationResponse createAgreement(MultivaluedMap<?, ?> headers, AgreementCreationInfo info) throws ApiException {
        byte[] body = new Gson().toJson(info).getBytes(StandardCharsets.UTF_8);
        return Context.getDefaultApiClient().post("/agreements", headers, "application/json", body, AgreementCreationResponse.class);
    }
}
