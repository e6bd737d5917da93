// Stand-in for the Vault API, written for ZendaLor's build.
package net.milkbowl.vault.economy;

import org.jspecify.annotations.Nullable;

/** The outcome of a transaction. */
public class EconomyResponse {

    /** How a transaction ended. */
    public enum ResponseType {
        SUCCESS,
        FAILURE,
        NOT_IMPLEMENTED
    }

    /** The balance after the transaction. */
    public final double balance;
    public final ResponseType type;
    /** Why it failed; null or empty when it did not. */
    public final @Nullable String errorMessage;

    public EconomyResponse(double balance, ResponseType type, @Nullable String errorMessage) {
        this.balance = balance;
        this.type = type;
        this.errorMessage = errorMessage;
    }

    public boolean transactionSuccess() {
        return type == ResponseType.SUCCESS;
    }
}
