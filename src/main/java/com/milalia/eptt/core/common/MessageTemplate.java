/*
 * A message template made of an id, a name, template text and an array of typed variables. Each
 * Variable subclass sets its TYPE_ constant in its constructor. validate checks the current value
 * against that subclass's bounds or options, and toString renders the value as text. clone on the
 * template delegates to each variable's clone, so each subclass decides which fields are copied.
 */
package com.milalia.eptt.core.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageTemplate
{
  /**
   * Each subclass constructor sets type to its own TYPE_ constant, so type matches the subclass
   * unless it is reassigned later.
   */
  public static abstract class Variable
  {
    public final static int TYPE_STRING    = 0;
    public final static int TYPE_INT       = 1;
    public final static int TYPE_DECIMAL   = 2;
    public final static int TYPE_ENUM      = 3;
    public final static int TYPE_DATE      = 4;
    public final static int TYPE_TIME      = 5;

    public String hint;
    public String name;
    public int    type;

    public abstract Variable clone();

    public abstract boolean validate();

    public abstract String toString();
  }

  public static final class StringVariable extends Variable
  {
    public int    max;
    public int    min;
    public String value;

    public StringVariable()
    {
      type = TYPE_STRING;
    }

    /**
     * Copies name, hint, min and max but not value, so the copy's value is null until it is set.
     */
    public Variable clone()
    {
      StringVariable ret = new StringVariable();

      ret.type = type;
      ret.name = (this.name == null ? null : new String(this.name));
      ret.hint = (this.hint == null ? null : new String(this.hint));
      ret.min = this.min;
      ret.max = this.max;

      return ret;
    }

    /**
     * value must be non-null; its length is checked inclusively, so min 1 and max 5 accept "hello"
     * (length 5) and reject "" (length 0).
     */
    public boolean validate()
    {
      int sz = value.length();
      return (sz >= min && sz <= max);
    }

    public String toString()
    {
      return value;
    }
  }

  public static final class IntegerVariable extends Variable
  {
    public int max;
    public int min;
    public int value;

    public IntegerVariable()
    {
      type = TYPE_INT;
    }

    /**
     * value is not copied, so the copy's value starts at 0.
     */
    public Variable clone()
    {
      IntegerVariable ret = new IntegerVariable();

      ret.type = type;
      ret.name = (this.name == null ? null : new String(this.name));
      ret.hint = (this.hint == null ? null : new String(this.hint));
      ret.min = this.min;
      ret.max = this.max;

      return ret;
    }

    public boolean validate()
    {
      // Both bounds are inclusive: min 1 and max 10 accept 1 and 10 and reject 0.
      return (value >= min && value <= max);
    }

    public String toString()
    {
      return Integer.toString(value);
    }
  }

  public static final class DecimalVariable extends Variable
  {
    public int   decimals;
    public float max;
    public float min;
    public float value;

    public DecimalVariable()
    {
      type = TYPE_DECIMAL;
    }

    /**
     * Copies decimals and both bounds but not value, which starts at 0.0 in the copy.
     */
    public Variable clone()
    {
      DecimalVariable ret = new DecimalVariable();

      ret.type = type;
      ret.name = (this.name == null ? null : new String(this.name));
      ret.hint = (this.hint == null ? null : new String(this.hint));
      ret.min = this.min;
      ret.max = this.max;
      ret.decimals = this.decimals;

      return ret;
    }

    public boolean validate()
    {
      return (value >= min && value <= max);
    }

    public String toString()
    {
      // decimals sets the digits after the point: with 2, value 3.14159f prints "3.14".
      // String.format uses the default locale, so the separator may be a comma.
      return String.format("%." + decimals + "f", value);
    }
  }

  public static final class EnumerationVariable extends Variable
  {
    public String   value;
    public String[] values;

    public EnumerationVariable()
    {
      type = TYPE_ENUM;
    }

    /**
     * Builds a new array and copies each option string; value is not copied.
     */
    public Variable clone()
    {
      EnumerationVariable ret = new EnumerationVariable();

      ret.type = type;
      ret.name = (this.name == null ? null : new String(this.name));
      ret.hint = (this.hint == null ? null : new String(this.hint));

      if (this.values == null)
      {
        ret.values = null;
      }
      else
      {
        ret.values = new String[this.values.length];
        for (int i = 0; i < ret.values.length; ++i)
        {
          ret.values[i] = new String(this.values[i]);
        }
      }

      return ret;
    }

    /**
     * True only if some non-null option equals value; a null value matches nothing, and values
     * itself must be non-null.
     */
    public boolean validate()
    {
      boolean result = false;

      for (int i = 0; i < values.length; ++i)
      {
        if (values[i] != null && values[i].equals(this.value))
        {
          result = true;
          break;
        }
      }

      return result;
    }

    public String toString()
    {
      return value;
    }
  }

  public static final class DateVariable extends Variable
  {
    public Date date;
    public String format;

    public DateVariable()
    {
      type = TYPE_DATE;
    }

    @Override
    public Variable clone()
    {
      DateVariable ret = new DateVariable();

      ret.type = type;
      ret.name = (this.name == null ? null : new String(this.name));
      ret.hint = (this.hint == null ? null : new String(this.hint));
      ret.format = (this.format == null ? null : new String(this.format));
      // Date is mutable, so cloning it keeps the copy from sharing the original's instance.
      ret.date = (this.date == null ? null : (Date)this.date.clone());

      return ret;
    }

    @Override
    public boolean validate()
    {
      // Always true; neither date nor format is checked.
      return true;
    }

    @Override
    public String toString()
    {
      String result;

      // Any exception while building or applying the pattern, such as a null format, an invalid
      // pattern or a null date, yields "ERROR".
      try
      {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        result = dateFormat.format(date);
      }
      catch (Exception e)
      {
        result = "ERROR";
      }

      return result;
    }
  }

  /**
   * Same fields, copying and formatting as DateVariable; only the type constant differs.
   */
  public static final class TimeVariable extends Variable
  {
    public Date date;
    public String format;

    public TimeVariable()
    {
      type = TYPE_TIME;
    }

    @Override
    public Variable clone()
    {
      TimeVariable ret = new TimeVariable();

      ret.type = type;
      ret.name = (this.name == null ? null : new String(this.name));
      ret.hint = (this.hint == null ? null : new String(this.hint));
      ret.format = (this.format == null ? null : new String(this.format));
      ret.date = (this.date == null ? null : (Date)this.date.clone());

      return ret;
    }

    @Override
    public boolean validate()
    {
      return true;
    }

    @Override
    public String toString()
    {
      String result;

      try
      {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);
        result = dateFormat.format(date);
      }
      catch (Exception e)
      {
        result = "ERROR";
      }

      return result;
    }
  }

  public int id;
  public String name;
  public String template;
  public Variable[] variables;

  /**
   * Copies id, name and template, then clones each variable through its own clone, so each
   * subclass's copy rules apply. A null variables array stays null, but every element must be
   * non-null.
   */
  public MessageTemplate clone()
  {
    MessageTemplate ret = new MessageTemplate();

    ret.id = this.id;
    ret.name = (this.name == null ? null : new String(this.name));
    ret.template = (this.template == null ? null : new String(this.template));

    if (this.variables == null)
    {
      ret.variables = null;
      return ret;
    }

    int vsize = this.variables.length;
    ret.variables = new Variable[vsize];

    for (int i = 0; i < vsize; ++i)
    {
      ret.variables[i] = this.variables[i].clone();
    }

    return ret;
  }
}
