package ru.rentavex.view;

/**
 * The link tap of LinkTouchListener, for a dialog's message text.
 */
public class MessageTouchListener
  extends LinkTouchListener
{
}
