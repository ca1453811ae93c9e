package constants

/** Made through the factory before package checks; it carries no state of its own. */
class PackageInfoProvider
