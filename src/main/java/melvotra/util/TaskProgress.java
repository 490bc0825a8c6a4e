package melvotra.util;

/**
 * The progress of a running task, as a pick collector reports it.
 */
public interface TaskProgress
{
}
