package com.hp.apmagent.model;

/**
 * Base class for command options, e.g. AlertCommandOptions.
 */
public class CommandOptions {

}
