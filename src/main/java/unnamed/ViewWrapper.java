package unnamed;

public final class ViewWrapper extends AppIoException {
    public final OAuthError parentState;

    public ViewWrapper(OAuthError oAuthError) {
        // The exception message is the error's errorDescription, and the whole error stays in
        // parentState.
        super(oAuthError.errorDescription);
        this.parentState = oAuthError;
    }
}
