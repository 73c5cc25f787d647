package unnamed;

import java.util.Hashtable;

public class ParamParser
{
    public ParamParser()
    {
        this.clearEntries();
    }

    public void clearEntries()
    {
        this.entries = new Hashtable();
    }

    /**
     * Returns the text between the first "<tag>" and the first "</tag>" after it, or null if either
     * is absent. For example, "<n>5</n>" with tag "n" gives "5".
     */
    public static final String getTagContent(String source, String tag)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<");
        buffer.append(tag);
        buffer.append(">");
        int start = source.indexOf(buffer.toString());

        if (start != -1)
        {
            buffer.delete(0, buffer.length());
            buffer.append("</");
            buffer.append(tag);
            buffer.append(">");
            int end = source.indexOf(buffer.toString(), start);

            if (end != -1)
            {
                // The opening tag length is the tag length plus 2.
                int openLength = new StringBuffer().append("<").append(tag).append(">").toString().length();
                start += openLength;
                return source.substring(start, end);
            }
        }

        return null;
    }

    private Hashtable entries;
    public static final String[] keys = new String[] {"n", "i", "s", "p"};
}
