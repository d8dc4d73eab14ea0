package com.fenlatra.droiddb;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

//This class writes text to a buffered output stream of bytes, encoding it as UTF-8.
public class DroidDBBufferedTextOutputStream extends BufferedOutputStream
   {
   public DroidDBBufferedTextOutputStream(OutputStream output)
      {
      super(output);
      return;
      }
   
   /**
    * Returns the number of bytes written, not characters: "é" takes two UTF-8 bytes, so it returns
    * 2, or 4 with the CRLF.
    */
   public int writeString(String string, boolean includeCRLF) throws IOException
      {
      //Write the string to the output, converting it from Android 16 bit Unicode
      //to 8 bit UTF-8. Once that is done, output the bytes to the stream. Also
      //output a CRLF at the end if requested. Returns the number of bytes written.
      int characterCount = 0;
      try
         {
         byte[] buffer = string.getBytes("UTF-8");
         for (int ii = 0; ii < buffer.length; ++ii)
            {
            write(buffer[ii]);
            ++characterCount;
            }
         }
      catch (UnsupportedEncodingException e)
         {
         // This path writes one byte per char, keeping only its low 8 bits, so the count equals
         // string.length().
         for (int ii = 0; ii < string.length(); ++ii)
            {
            char c16 = string.charAt(ii);
            write((byte)c16);
            ++characterCount;
            }
         }
   
      if (includeCRLF)
         {
         write('\r');
         ++characterCount;
         write('\n');
         ++characterCount;
         }
      return characterCount;
      }
    
   //If the string contains a double quote, double it
   public void writeQuotedString(String string, boolean includeCRLF) throws IOException
      {
      // The text is wrapped in quotes and each embedded quote is written twice, so a"b becomes
      // "a""b". Unlike writeString, no byte count is returned.
      write((byte)'"');
      try
         {
         byte[] buffer = string.getBytes("UTF-8");
         for (int ii = 0; ii < buffer.length; ++ii)
            {
            // Checking single bytes is enough, since in UTF-8 the byte for '"' never occurs inside
            // a multibyte sequence.
            if (buffer[ii] == '"')
               write(buffer[ii]);
            write(buffer[ii]);
            }
         }
      catch (UnsupportedEncodingException e)
         {
         for (int ii = 0; ii < string.length(); ++ii)
            {
            char c16 = string.charAt(ii);
            if (c16 == '"')
               write((byte)c16);
            write((byte)c16);
            }
         }
      write((byte)'"');
      if (includeCRLF)
         {
         write((byte)'\r');
         write((byte)'\n');
         }
      return;
      }
    
   public void writeInteger(int x, boolean includeCRLF) throws IOException
      {
      String string = DroidDBValue.convertIntegerToString(x);
      // The byte count from writeString is discarded.
      writeString(string, includeCRLF);
      return;
      }
   }
