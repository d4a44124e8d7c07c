package com.sollavo.core.models;

/**
 * This app installation's client, as the server knows it.
 */
public class ClientModel {
    private final String clientId;

    /**
     * clientId comes from the client features and may be null.
     */
    public ClientModel(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }
}
