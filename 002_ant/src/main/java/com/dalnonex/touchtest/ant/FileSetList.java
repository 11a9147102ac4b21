package com.dalnonex.touchtest.ant;

import java.util.ArrayList;
import java.util.List;

import org.apache.tools.ant.types.FileSet;

/**
 * Tracks nested file set elements.
 */
public class FileSetList
{
    /**
     * File sets are kept in insertion order; duplicates are kept.
     */
    private List<FileSet> m_fileSets = new ArrayList<FileSet>();
    
    /** Add the supplied {@code FileSet} instance to the list. */
    public void addFileSet(FileSet fileSet)
    {
        m_fileSets.add(fileSet);
    }
    
    /** Returns the list of contained file sets. */
    protected List<FileSet> getFileSets()
    {
        return m_fileSets;
    }
}
