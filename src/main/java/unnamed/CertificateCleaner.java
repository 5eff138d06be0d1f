package unnamed;

/**
 * The base of EmptyCleaner; it names no member its subclasses use.
 */
public abstract class CertificateCleaner {
}
