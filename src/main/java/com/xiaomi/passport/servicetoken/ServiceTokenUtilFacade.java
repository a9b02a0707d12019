package com.xiaomi.passport.servicetoken;

public class ServiceTokenUtilFacade {
    /**
     * This is an eagerly created singleton, while its build methods return a new object on each
     * call.
     */
    private static final ServiceTokenUtilFacade INSTANCE = new ServiceTokenUtilFacade();

    public static ServiceTokenUtilFacade getInstance() {
        return INSTANCE;
    }

    public AMUtil buildAMUtil() {
        return new AMUtil();
    }

    public IServiceTokenUtil buildAMServiceTokenUtil(AMUtil amUtil) {
        return new AMServiceTokenUtil(amUtil);
    }

    /**
     * On this device the com.xiaomi account belongs to this app's own authenticator, so the
     * system-account util asks AccountManager as well.
     */
    public IServiceTokenUtil buildMiuiServiceTokenUtil() {
        return buildAMServiceTokenUtil(buildAMUtil());
    }
}
