package unnamed;

import java.io.IOException;

/**
 * Thrown when a record store is missing or holds no record.
 */
public class RecordUnavailableException extends IOException
{
}
