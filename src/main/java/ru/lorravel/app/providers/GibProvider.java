/*
 * Supplies this app's provider name to the a_2 base class by overriding initProviderName.
 */
package ru.lorravel.app.providers;

import com.group_ib.sdk.provider.a_2;

public class GibProvider extends a_2
{
    public static final String PROVIDER_NAME = "ru.lorravel.app.gib";

    @Override
    protected String initProviderName() { return PROVIDER_NAME; }
}
