package com.xiaomi.passport.api.model;

/**
 * The server's answer on a phone number to register: status 0 new, 1 possibly recycled,
 * 2 registered and not recycled; the ticket token goes with the registration that follows.
 */
public class RegPhoneInfo {
    private final int status;
    private final String userId;
    private final String userName;
    private final String portraitUrl;
    private final String ticketToken;

    public RegPhoneInfo(int status, String userId, String userName, String portraitUrl, String ticketToken) {
        this.status = status;
        this.userId = userId;
        this.userName = userName;
        this.portraitUrl = portraitUrl;
        this.ticketToken = ticketToken;
    }

    public int getStatus() {
        return status;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return userName;
    }

    public String getUserName() {
        return userName;
    }

    public String getTicketToken() {
        return ticketToken;
    }

    public String getTicket() {
        return ticketToken;
    }

    public String getAvatarUrl() {
        return portraitUrl;
    }
}
