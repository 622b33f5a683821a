package com.hp.lhagent.model;

//Base class for command options, e.g. AlertCommandOptions.
public class CommandOptions {

}
