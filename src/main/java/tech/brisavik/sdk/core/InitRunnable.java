package tech.brisavik.sdk.core;

import tech.brisavik.sdk.v5.utils.ErrorOnlyCallback;

public final class InitRunnable implements Runnable
{

    // The callback is accepted but not used.
    public InitRunnable(ErrorOnlyCallback callback)
    {
    }

    /**
     * Only clears the AutoSigner holder; no callback is ever invoked.
     */
    @Override
    public final void run()
    {
        AutoSigner.Holder.set(null);
    }
}
