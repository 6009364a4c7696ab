package com.ralvavan.dp.reader.util;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Reader;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Static helpers that find readers in a list and follow links between them. reader.getLinks(id)
 * maps each source location to its target locations in the reader with that id.
 */
public class ReaderNextgenUtil
{


    /**
     * Get links of a reader
     */
    public static Map<ReaderLocation, List<ReaderLocation>> getLinks(List<Reader> readers, Reader reader, Constants.ReaderType readerType)
    {
        Reader targetReader = getReader(readers, readerType);

        if (targetReader != null)
        {
            return reader.getLinks(targetReader.getId());
        }
        else
        {
            return null;
        }
    }


    /**
     * Get reader of specific type (if multiple returns first)
     */
    public static Reader getReader(List<Reader> readers, Constants.ReaderType readerType)
    {
        if (readers != null)
        {
            for (Reader dataReader : readers)
            {
                if (dataReader.getType() != null)
                {
                    if (Constants.ReaderType.isReaderType(dataReader.getType(), readerType))
                    {
                        return dataReader;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Get reader by his ID
     */
    public static Reader getReader(List<Reader> readers, String id)
    {
        if (readers != null)
        {
            for (Reader dataReader : readers)
            {
                if (dataReader.getId()!= null)
                {
                    if (dataReader.getId().equals(id))
                    {
                        return dataReader;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get source link from a reader
     */
    public static ReaderLocation getSourceLink(Reader reader, ReaderLocation targetLocation)
    {
        if (reader != null)
        {
            Set<String> keys = reader.getLinks().keySet();
            Iterator<String> it = keys.iterator();
            if (!it.hasNext())
            {
                return null;
            }
            String key = it.next();

            Map<ReaderLocation, List<ReaderLocation>> links = reader.getLinks().get(key);
            if (links != null)
            {
                for (Map.Entry<ReaderLocation, List<ReaderLocation>> dataLinks : links.entrySet())
                {
                    if (dataLinks.getValue().contains(targetLocation))
                    {
                        return dataLinks.getKey();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Return the first readerNextgen with the startReader parameter == true.
     * 
     * @return the first readerNextgen with the startReader parameter == true,
     *         the first of list if all parameters are false, null if the list
     *         is empty
     */
    public static Reader getStartReader(List<Reader> readers)
    {
        Reader reader = null;

        if (readers != null)
        {
            for (Reader dataReader : readers)
            {
                if (dataReader.isStartReader())
                {
                    reader = dataReader;
                    break;
                }
            }
        }

        if (reader == null && readers != null && readers.size() > 0)
        {
            reader = readers.get(0);
        }

        return reader;
    }

    /**
     * Get target link of a reader
     */
    public static ReaderLocation getTargetLink(List<Reader> readers, Reader sourceReader, ReaderLocation sourceLocation, Constants.ReaderType readerType)
    {
        Reader targetReader = getReader(readers, readerType);

        if (targetReader != null && sourceReader != null)
        {
            Map<ReaderLocation, List<ReaderLocation>> links = sourceReader.getLinks(targetReader.getId());

            if (links != null)
            {
                List<ReaderLocation> linksLocations = links.get(sourceLocation);
                if (linksLocations != null && !linksLocations.isEmpty())
                {
                    return linksLocations.get(0);
                }
            }

        }
        return null;
    }

    /**
     * Get target links of a reader
     */
    public static List<ReaderLocation> getTargetLinks(List<Reader> readers, Reader sourceReader, ReaderLocation sourceLocation, Constants.ReaderType readerType)
    {
        Reader targetReader = getReader(readers, readerType);

        if (targetReader != null && sourceReader != null)
        {
            Map<ReaderLocation, List<ReaderLocation>> links = sourceReader.getLinks(targetReader.getId());

            if (links != null)
            {
                List<ReaderLocation> linksLocations = links.get(sourceLocation);
                if (linksLocations != null)
                {
                    return linksLocations;
                }
            }

        }

        return new ArrayList<ReaderLocation>();
    }


    /**
     * Union of the targets of all source locations. The HashSet drops duplicates by ReaderLocation
     * equals/hashCode, and the result order is not kept. sourceLocations must be non-null whenever
     * a link map exists.
     */
    public static List<ReaderLocation> getTargetLinks(List<Reader> readers, Reader sourceReader, List<? extends ReaderLocation> sourceLocations, Constants.ReaderType readerType)
    {
        Reader targetReader = getReader(readers, readerType);

        if (targetReader != null && sourceReader != null)
        {
            Map<ReaderLocation, List<ReaderLocation>> links = sourceReader.getLinks(targetReader.getId());

            if (links != null)
            {

                Set<ReaderLocation> locations = new HashSet<ReaderLocation>();
                
                for (ReaderLocation sourceLocation : sourceLocations)
                {
                    List<ReaderLocation> targetLocations = links.get(sourceLocation);

                    if (targetLocations != null)
                    {
                    	locations.addAll(targetLocations);
                    }
                }

                return new ArrayList<ReaderLocation>(locations);
            }

        }

        return new ArrayList<ReaderLocation>();
    }

    /**
     * Get the number of target links of specific source location
     * 
     * @param readers
     *            List<Reader> of all Readers.
     * @param sourceReader
     *            Reader with source location.
     * @param sourceLocation
     *            ReaderLocation link source of targets.
     * @param readerType
     *            ReaderType of target reader.
     * @return (int) Number of targets.
     */
    public static int getTargetLinksCount(List<Reader> readers, Reader sourceReader, ReaderLocation sourceLocation, Constants.ReaderType readerType)
    {
        // 0 when nothing is linked, because getTargetLinks never returns null.
        return getTargetLinks(readers, sourceReader, sourceLocation, readerType).size();
    }

    /**
     * Get the number of target links of source locations
     * 
     * @param readers
     *            List<Reader> of all Readers.
     * @param sourceReader
     *            Reader with source locations.
     * @param sourceLocations
     *            List<ReaderLocation> link sources of targets.
     * @param readerType
     *            ReaderType of target reader.
     * @return (int) Number of targets.
     */
    public static int getTargetLinksCount(List<Reader> readers, Reader sourceReader, List<? extends ReaderLocation> sourceLocations, Constants.ReaderType readerType)
    {
        return getTargetLinks(readers, sourceReader, sourceLocations, readerType).size();
    }


    /**
     * Return is contains a reflow NextGen readerType
     * 
     * @return boolean
     */
    public static boolean hasReflowNextGen(List<Reader> readers)
    {
        return readers != null && !readers.isEmpty() && getReader(readers, Constants.ReaderType.ReaderTypeReflowNextgen) != null;
    }
}
