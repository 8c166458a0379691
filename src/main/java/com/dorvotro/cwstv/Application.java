package com.dorvotro.cwstv;

/**
 * One launcher entry of the installed apps, as listed by UniqTV.applications(). Ordered by name.
 */
public class Application implements Comparable<Application> {
    public String name;
    public String packageName;

    public Application(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(Application other) {
        return name.compareTo(other.name);
    }
}
