package com.pelbevia.client.remoting.body;

/**
 * A permission value for one named group or topic in an ACL account.
 */
public class Perms {
    private String name;
    /**
     * A raw int with no range check; with no equals, equal entries stay distinct in sets.
     */
    private int perm;

    public Perms(String name, int perm) {
        this.name = name;
        this.perm = perm;
    }

    public String getName() {
        return name;
    }

    public int getPerm() {
        return perm;
    }

    @Override
    public String toString() {
        return "Perms{" +
                "name='" + name + '\'' +
                ", perm=" + perm +
                '}';
    }
}
