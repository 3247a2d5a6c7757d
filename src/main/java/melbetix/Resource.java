/*
 * Declares the operations every concrete resource must implement: file actions, stepping to the
 * next or previous item, plus and minus steps, search with a replacement string, help, and
 * reporting its info path and location.
 */
package melbetix;

public abstract class Resource {

    public abstract void closeResource();

    public abstract void minusResource();

    public abstract void newResource();

    public abstract void nextResource();

    public abstract void openResource();

    public abstract void plusResource();

    public abstract void previousResource();

    public abstract void printResource();

    public abstract void saveAsResource();

    public abstract void saveResource();

    public abstract void search(String key, String replace);

    public abstract void stopSearch();

    public abstract void setMainView(MainView mv);

    public abstract void help();

    public abstract String getInfoPath();

    public abstract String getLocation();

}
