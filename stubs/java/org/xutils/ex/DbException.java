// Stand-in for xUtils3's DbException (org.xutils, served by no registry): the checked exception
// of every DbManager call.
package org.xutils.ex;

public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
