/*
 * Factory that builds a new MYSCServiceProvider on each call and returns it as the generic
 * ServiceProvider.
 */
package com.lanrinex.sgzclient.sp.core;

import com.lanrinex.sgzclient.sp.MYSC.MYSCServiceProvider;

public class SPConfig {
    public static ServiceProvider getServiceProviderInstance()
    {
        return new MYSCServiceProvider();
    }
}
