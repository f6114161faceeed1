/*
 * Identifies a recorded authentication failure by server address and account. Equality and hash
 * code use the same two fields, so a key rebuilt from the same address and account finds the
 * existing map entry.
 */
package com.pelbevia.client.remoting.acl;

import java.util.Objects;

/**
 * Key of a recorded authentication failure: the server address ("host:port") and the account.
 */
public class AclAuthkey {
    private final String addr;
    private final String account;

    public AclAuthkey(String addr, String account) {
        this.addr = addr;
        this.account = account;
    }

    public String getAddr() {
        return addr;
    }

    public String getAccount() {
        return account;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AclAuthkey)) {
            return false;
        }
        AclAuthkey other = (AclAuthkey) o;
        // Objects.equals treats two nulls as equal, so keys whose account is null still match each
        // other.
        return Objects.equals(addr, other.addr) && Objects.equals(account, other.account);
    }

    @Override
    public int hashCode() {
        return Objects.hash(addr, account);
    }

    @Override
    public String toString() {
        return "AclAuthkey{addr=" + addr + ", account=" + account + '}';
    }
}
