/*
 * Serializable holder of a path, an index and a dateAdded value, so it can be passed wherever Java
 * serialization is used.
 */
package com.sangcomz.fishbun.model;

import java.io.Serializable;

public class FileEntry implements Serializable {
    public String path;
    public int index;
    public long dateAdded;
}
