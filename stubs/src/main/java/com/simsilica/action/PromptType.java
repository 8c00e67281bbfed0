/* Stand-in for com.simsilica.action.PromptType (not the real library): how a server prompt is shown. */
package com.simsilica.action;

/**
 *  How a prompt to the player is shown: a plain message, a list or radial menu of options or a
 *  dialog with option buttons.
 */
public enum PromptType {
    Message, List, Radial, Dialog
}
