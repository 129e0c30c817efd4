package com.mitatro.jct.bootloader;

/**
 * Holds values that are available at all bootloader versions.
 *
 */
public class VersionValues {
    
    /*
     * Members
     */
    
    /** The product id. */
    private int productID;
    
    /** The hardware revision. */
    private int hardwareVersion;
    
    /** The Bootloader revision. */
    private long bootloaderVersion;
    
    /** The Bootloader release tag. */
    private String bootloaderReleaseTag;
    
    /**
     * Instantiates a new VersionValues object.
     *
     * @param productID
     *            the product id.
     * @param hardwareVersion
     *            the hardware version.
     * @param bootloaderVersion
     *            the bootloader version.
     * @param bootloaderReleaseTag
     *            The bootloader release tag.
     */
    public VersionValues(final int productID, final int hardwareVersion, final long bootloaderVersion,
            final String bootloaderReleaseTag) {
        super();
        // No field is validated. A null release tag is stored and printed as "null" by toString.
        this.productID = productID;
        this.hardwareVersion = hardwareVersion;
        // Unlike the int fields, the bootloader version is a long, so values above
        // Integer.MAX_VALUE keep their sign-free magnitude.
        this.bootloaderVersion = bootloaderVersion;
        this.bootloaderReleaseTag = bootloaderReleaseTag;
    }

    /**
     * Returns the product id.
     *
     * @return the product id.
     */
    public int getProductID() {
        return productID;
    }

    /**
     * Sets the product id.
     *
     * @param productID
     *            the product id.
     */
    public void setProductID(final int productID) {
        this.productID = productID;
    }

    /**
     * Returns the hardware revision.
     *
     * @return the hardware revision.
     */
    public int getHardwareVersion() {
        // This is a raw int, not a HardwareVersion constant. No mapping is done here, so a value
        // matching no constant is kept unchanged.
        return hardwareVersion;
    }

    /**
     * Sets the hardware version.
     *
     * @param hardwareVersion
     *            the hardware version.
     */
    public void setHardwareVersion(final int hardwareVersion) {
        // Every setter overwrites without checks, so instances are mutable and shared references
        // see changes.
        this.hardwareVersion = hardwareVersion;
    }

    /**
     * Returns the bootloader revision.
     *
     * @return the bootloader revision.
     */
    public long getBootloaderVersion() {
        return bootloaderVersion;
    }

    /**
     * Sets the bootloader revision.
     *
     * @param bootloaderVersion
     *            the bootloader revision.
     */
    public void setBootloaderVersion(final long bootloaderVersion) {
        this.bootloaderVersion = bootloaderVersion;
    }

    /**
     * Returns the bootloader release tag.
     *
     * @return the bootloader release tag.
     */
    public String getBootloaderReleaseTag() {
        return bootloaderReleaseTag;
    }

    /**
     * Sets the bootloader release tag.
     *
     * @param bootloaderReleaseTag
     *            the bootloader release tag.
     */
    public void setBootloaderReleaseTag(final String bootloaderReleaseTag) {
        this.bootloaderReleaseTag = bootloaderReleaseTag;
    }

    @Override
    public String toString() {
        return "VersionValues [productID=" + productID + ", hardwareVersion=" + hardwareVersion
                + ", bootloaderVersion=" + bootloaderVersion + ", bootloaderReleaseTag=" + bootloaderReleaseTag + "]";
    }
    
    
    

}
