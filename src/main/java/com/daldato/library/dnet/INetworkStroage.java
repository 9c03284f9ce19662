package com.daldato.library.dnet;

/**
 * Persistent state of one task, by value name: het (ETag), hcl (Content-Length), tln (Last-Modified),
 * nf (retries), rc (redirects).
 */
public interface INetworkStroage {
    /**
     * NetworkProviderHelper creates the row with nf and rc at 0 and leaves an existing row as it
     * is.
     */
    void initData(String key);

    String getString(String name);

    void putString(String name, String value);

    long getLong(String name, long defValue);

    void putLong(String name, long value);

    int getInt(String name, int defValue);

    void putInt(String name, int value);

    void deleteData(String key);
}
