// Stand-in for the Hyphenate SDK's EMOptions: the client's settings. Server addresses and push
// settings are only kept (there is no network); the invitation and ack settings are honoured by
// the managers.
package com.hyphenate.chat;

import com.hyphenate.push.EMPushConfig;

public class EMOptions {
    boolean acceptInvitationAlways;
    boolean autoAcceptGroupInvitation;
    boolean requireDeliveryAck;
    private boolean requireAck;
    private boolean dnsConfig = true;
    private boolean useFCM = true;
    private int imPort;
    private String imServer;
    private String restServer;
    private String dnsUrl;
    private String miPushAppId;
    private String miPushAppKey;
    private EMPushConfig pushConfig;

    public void setAcceptInvitationAlways(boolean value) {
        acceptInvitationAlways = value;
    }

    public void setAutoAcceptGroupInvitation(boolean value) {
        autoAcceptGroupInvitation = value;
    }

    /**
     * Kept but never read in this stub, whereas the SDK uses it to require read acks for messages.
     */
    public void setRequireAck(boolean value) {
        requireAck = value;
    }

    public void setRequireDeliveryAck(boolean value) {
        requireDeliveryAck = value;
    }

    public void enableDNSConfig(boolean enable) {
        dnsConfig = enable;
    }

    public void setUseFCM(boolean value) {
        useFCM = value;
    }

    public void setImPort(int port) {
        imPort = port;
    }

    public void setIMServer(String server) {
        imServer = server;
    }

    public void setRestServer(String server) {
        restServer = server;
    }

    public void setDnsUrl(String url) {
        dnsUrl = url;
    }

    public void setMipushConfig(String appId, String appKey) {
        miPushAppId = appId;
        miPushAppKey = appKey;
    }

    public void setPushConfig(EMPushConfig config) {
        pushConfig = config;
    }
}
