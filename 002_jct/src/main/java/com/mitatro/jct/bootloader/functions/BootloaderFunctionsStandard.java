package com.mitatro.jct.bootloader.functions;

/**
 * Standard bootloader functions, using the base implementations.
 */
public class BootloaderFunctionsStandard extends BootloaderFunctions {

}
