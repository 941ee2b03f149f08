// Stand-in for the Paper API (org.bukkit.event.player.AsyncPlayerPreLoginEvent): a player is about
// to log in; a handler may refuse the login with a message.
package org.bukkit.event.player;

import org.bukkit.event.Event;

public final class AsyncPlayerPreLoginEvent extends Event {
    public enum Result {
        ALLOWED,
        KICK_OTHER
    }

    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public Result getLoginResult() {
        return result;
    }

    /** The refusal message, in legacy section-sign colour codes. */
    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
