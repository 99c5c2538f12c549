/*
 * Keeps an ordered list of logging sessions, each pointing at a CSV data file of measurement and
 * fix lines, and mirrors that list into an index CSV at a fixed path. The constructor loads the
 * index and checks it against a hash kept in Prefs; when the hash disagrees it marks every entry
 * Posted, and it drops entries whose data file no longer matches. Most changes then rewrite the
 * index and refresh the hash. Static helpers scan data files to build sessions and to read the
 * header, the first GPS time and the best location. SpliceSession cuts one data file into time
 * slices that replace the original entry.
 */
package com.jalvazo.logger;

import android.os.Bundle;
import android.util.Log;

import com.jalvazo.camaliot.Async;
import com.jalvazo.camaliot.CsvFileParser;
import com.jalvazo.camaliot.CsvLineParser;
import com.jalvazo.camaliot.DateTimeUtils;
import com.jalvazo.camaliot.LocationUpdatesService;
import com.jalvazo.camaliot.Prefs;
import com.jalvazo.camaliot.Stopwatch;
import com.jalvazo.camaliot.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class LogSessions
{
  private static final String TAG = "DemoLogSessions";
  
  /**
   * The front holds the most recently added session, since additions insert at index 0, and
   * KeepLastFinished trims from the back.
   */
  private List<LogSession> m_Sessions;
  /**
   * Path of the index CSV that save writes and load reads.
   */
  private final String m_FileLocation;
  /**
   * Reused by every save; hashing is switched on once in the constructor, so each save yields the
   * hash stored in Prefs.SessionsHash.
   */
  private CsvCreator csv = new CsvCreator();
  /**
   * Set by the first loadAndDelete, so later calls only delete the given file.
   */
  private boolean m_AlreadyImported = false;
  /**
   * Result of the last _load: true only when the stored hash equals the hash of the lines read
   * plus the file's modification time.
   */
  private boolean m_HashCorrect = false;


  /**
   * The order matters. Hashing must be on before anything is saved, load may mark all entries
   * Posted, and validate then removes entries whose data files changed, saving if any were
   * removed.
   */
  public LogSessions(String FileLocation)
  {
    m_Sessions = new LinkedList<LogSession>();
    m_FileLocation = FileLocation;
    csv.doHash();
    load();
    validate();
  }


  public void save()
  {
    save(m_FileLocation);
  }


  /**
   * A missing index leaves m_HashCorrect false, so all sessions, none in that case, are set Posted
   * and save deletes the index file.
   */
  private int load()
  {
    int res = _load(new File(m_FileLocation));
    if (!m_HashCorrect)
      setAllUploadStates(UploadStates.Posted);
    return res;
  }


  public void clear()
  {
    if (m_Sessions==null)
      m_Sessions = new LinkedList<LogSession>();
    else
      m_Sessions.clear();
  }


  /**
   * Linear match on the exact FilePath string; the first match wins, and null means not listed.
   */
  public LogSession search(String path)
  {
    if (m_Sessions==null)
      return null;
    for (LogSession ses : m_Sessions)
      if (ses.FilePath.equals(path))
        return ses;
    return null;
  }


  /**
   * Same walk as search, but returns the position, or -1 when the path is not listed.
   */
  public int search_index(String path)
  {
    if (m_Sessions==null)
      return -1;
    int i = 0;
    for (LogSession ses : m_Sessions)
    {
      if (ses.FilePath.equals(path))
        return i;
      i++;
    }
    return -1;
  }


  /**
   * Returns false only when the path is not listed; the index is rewritten only if the state
   * actually changes.
   */
  public boolean setUploadState(String path, UploadStates state)
  {
    LogSession ses = search(path);
    if (ses==null)
      return false;
    if (ses.UploadState!=state)
    {
      ses.UploadState = state;
      save();
    }
    return true;
  }


  /**
   * The entry is removed and the index saved before the data file is deleted; an unknown path
   * changes nothing.
   */
  public void deleteSession(String path)
  {
    int i = search_index(path);
    if (i<0)
      return;
    m_Sessions.remove(i);
    save();
    deletefile(path);
  }


  /**
   * A missing file or any exception is ignored, so callers cannot tell whether the delete
   * happened.
   */
  private static void deletefile(String path)
  {
    try
    {
      File f = new File(path);
      if (f.exists())
        f.delete();
    }
    catch (Exception e)
    {
  
    }
  }


  /**
   * Deletes every data file, then empties the list, and save removes the index file because the
   * list is empty.
   */
  public void deleteAll()
  {
    for (LogSession ses : m_Sessions)
      deletefile(ses.FilePath);
    clear();
    save();
  }


  /**
   * Sets the state on every entry and always rewrites the index, even when nothing changed.
   */
  public void setAllUploadStates(UploadStates state)
  {
    for (LogSession ses : m_Sessions)
    {
      ses.UploadState = state;
    }
    save();
  }
  
  
  /**
   * Rejects null, entries failing isValid (no measurements, or file missing or changed) and paths
   * already listed; an accepted entry goes to the front and the index is saved.
   */
  public boolean addSessionFront(LogSession ses)
  {
    if (ses==null)
      return false;
    if (!ses.isValid())
      return false;
    if (m_Sessions==null)
      m_Sessions = new LinkedList<LogSession>();
    LogSession s = search(ses.FilePath);
    if (s!=null)
      return false;
    m_Sessions.add(0, ses);
    save();
    return true;
  }


  /**
   * Looks only at the last entry; only the list changes here, while neither its data file nor the
   * saved index is touched.
   */
  public boolean RemoveLastSessionIfFinished()
  {
    if (m_Sessions==null)
      return false;
    if (m_Sessions.size()==0)
      return false;
    ListIterator<LogSession> iter = m_Sessions.listIterator(m_Sessions.size());
    LogSession ses = iter.previous();
    if (ses.isFinished())
    {
      iter.remove();
      return true;
    }
    return false;
  }


  /**
   * Walks from the back, deleting finished sessions and their files until at most keep remain, and
   * stops at the first unfinished one. For example, with [A,B,C,D,E], keep 2, and D and E finished
   * but C not, E and D go and three remain. The index is saved only when something was removed.
   */
  public boolean KeepLastFinished(int keep)
  {
    boolean removed = false;
    if (keep<0)
      return false;
    if (m_Sessions==null)
      return false;
    if (m_Sessions.size()<=keep)
      return false;
    ListIterator<LogSession> iter = m_Sessions.listIterator(m_Sessions.size());
    while (m_Sessions.size()>keep)
    {
      LogSession ses = iter.previous();
      if (ses.isFinished())
      {
        deletefile(ses.FilePath);
        iter.remove();
        removed = true;
      }
      else
      {
        if(removed)
          save();
        return removed;
      }
    }
    if (removed)
      save();
    return removed;
  }


  /**
   * _load clears the current list and reads the given file in the index format, and save then
   * writes that into m_FileLocation. The given file is deleted on every call, and only the first
   * call returns a count; later calls return 0.
   */
  public int loadAndDelete(String path)
  {
    int res = 0;
    if (!m_AlreadyImported)
    {
      m_AlreadyImported = true;
      res = _load(new File(path));
      save();
      m_AlreadyImported = true;
    }
    deletefile(path);
    return res;
  }


  /**
   * Packs the first three characters into one int so a switch can compare a line's prefix with the
   * key constants; for example "ABC" gives 65<<16 | 66<<8 | 67 = 4276803. Strings shorter than
   * three characters give 0, which matches no key.
   */
  private static int first3(String str)
  {
    if (str.length()<3)
      return 0;
    char ch[] = {str.charAt(0), str.charAt(1), str.charAt(2)};
    return (ch[0] << 16) | (ch[1] << 8) | ch[2];
  }
  
  
  private static boolean isRaw(String str)
  {
    return str.startsWith("Raw");
  }
  

  private static final int COMMENT_CHAR = '#';
    
  private enum LineType {None, Comment, Raw, Fix}


  private static LineType getLineType(String Line)
  {
    int len = Line.length();
    if (len<1) return LineType.None;
    switch (Line.charAt(0))
    {
      case COMMENT_CHAR: return LineType.Comment;
      case 'R': {
        if (len<3) return LineType.None;
        if (Line.charAt(1) != 'a') return LineType.None;
        if (Line.charAt(2) != 'w') return LineType.None;
        return LineType.Raw;
      }
      case 'F': {
        if (len<3) return LineType.None;
        if (Line.charAt(1) != 'i') return LineType.None;
        if (Line.charAt(2) != 'x') return LineType.None;
        return LineType.Fix;
      }
    }
    return LineType.None;
  }



  private static long GpsNanosToUtcMillis(long GpsNanos)
  {
    // GPS epoch (1980-01-06 00:00:00 UTC) in millis since 1970
    // Example: 1,000,000,000,000 GPS ns gives 1,000,000 ms plus the offset.
    return (GpsNanos/DateTimeUtils.NUM_NANOS_IN_MILLI)+DateTimeUtils.GPS_MILLIS_SINCE_JAVA_EPOCH;
  }


  /**
   * Reads comma-separated fields 2 and 5 as TimeNanos and FullBiasNanos, the same columns
   * SpliceSession and getFirstGpsTime parse. A Long.MIN_VALUE bias, a short line or unparseable
   * text yields 0. For example, TimeNanos 5,000,000,000 and FullBiasNanos -1,000,000,000,000 give
   * 1,005,000,000,000 GPS ns, which is 1,005,000 ms plus the epoch offset.
   */
  private static long getUtcMillisOfMeasurement(String Raw)
  {
    try
    {
      if (!Raw.startsWith("Raw"))
        return 0;
      String[] fields = Raw.split(",");
      long TimeNanos = Long.valueOf(fields[2]);
      long FullBiasNanos = Long.valueOf(fields[5]);
      if (FullBiasNanos == Long.MIN_VALUE)
        return 0;
      long GpsNanos = TimeNanos-FullBiasNanos;
      return GpsNanosToUtcMillis(GpsNanos);
    }
    catch (Exception e)
    {
      return 0;
    }
  }


  /**
   * Collects the leading comment lines, each followed by '\n', skipping empty lines and stopping
   * at the first other line. Returns null on any exception, so a result of "" means the file has
   * no leading comments.
   */
  public static String getHeader(String FilePath)
  {
    StringBuilder sb = new StringBuilder();
    try (CsvFileParser csvParser = new CsvFileParser(FilePath))
    {
      String str;
      while ((str = csvParser.nextLine()) != null)
      {
        if (str.length()>0)
        {
          if (str.charAt(0)==COMMENT_CHAR)
          {
            sb.append(str);
            sb.append('\n');
          }
          else break;
        }
      }
      return sb.toString();
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception "+e);
      return null;
    }
  }


  /**
   * These keys are packed like first3, so a switch on first3(Line) can select fix and measurement
   * lines.
   */
  private static final int RAW_KEY = 0x5261 << 8 | 'w';
  private static final int FIX_KEY = 0x4669 << 8 | 'x';
  private static final int GPS_KEY = 0x6770 << 8 | 's';
  
  
  /**
   * Returns GPS nanoseconds, not UTC milliseconds, taken from the first measurement line whose
   * bias is not Long.MIN_VALUE; a missing file, no such line or an exception gives 0.
   */
  public long getFirstGpsTime(String FilePath)
  {
    if (!Utils.doesFileExist(FilePath)) { Log.i(TAG, "file doesn't exist: "+FilePath); return 0; }
    CsvLineParser csvLineParser = new CsvLineParser();
    try (CsvFileParser csvParser = new CsvFileParser(FilePath))
    {
      String Line;
      while ((Line = csvParser.nextLine()) != null)
      {
        switch (first3(Line))
        {
          case RAW_KEY:
          {
            csvLineParser.setLine(Line);
            csvLineParser.skip_next_values(2); // key and one unused column
            long TimeNanos = csvLineParser.next_long();
            csvLineParser.skip_next_values(2); // two unused columns
            long FullBiasNanos = csvLineParser.next_long();
            if (FullBiasNanos == Long.MIN_VALUE)
              continue;
            return TimeNanos - FullBiasNanos;
          }
          default: continue;
        }
      }
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception "+e);
      return 0;
    }
    return 0;
  }


  /**
   * FileWriter truncates or creates the file, and the header is written first so each slice starts
   * with the original comments; an IOException gives null.
   */
  private static BufferedWriter getLogFileWriter(String FilePath, String FileHeader)
  {
    try
    {
      File f = new File(FilePath);
      BufferedWriter fw = new BufferedWriter(new FileWriter(f));
      fw.append(FileHeader);
      return fw;
    }
    catch (IOException e)
    {
      return null;
    }
  }


  /**
   * The file name is derived from the slice's first GPS time by DateTimeUtils, so each slice is
   * named after its own start.
   */
  private static String getLogFilePath(long GpsTime)
  {
    try
    {
      File folder = LocationUpdatesService.getLogFilesFolder();
      String LogFileFilename = DateTimeUtils.getLogFileFilenameFromGpsNanos(GpsTime);
      File LogFile = new File(folder, LogFileFilename);
      String LogFilePath = LogFile.getAbsolutePath();
      return LogFilePath;
    }
    catch (Exception e)
    {
      return null;
    }
  }


  /**
   * Returns the number of slices written, or 0 when the path is not listed, the file is missing or
   * an exception occurs. FileOldLength is read up front as the progress total.
   */
  public int SpliceSession(String PathOldSession, int IntervalSeconds, Async.Poster LogUi, int FirstID)
  {
    if (search(PathOldSession)==null)
      return 0;
    long FileOldLength = Utils.getFileSize(PathOldSession);
    // The cast to long comes before the multiply; 3600 s times 1,000,000,000 would overflow int.
    long IntervalNanos = (long) IntervalSeconds * DateTimeUtils.NUM_NANOS_IN_SECOND;
    if (!Utils.doesFileExist(PathOldSession)) { Log.i(TAG, "file doesn't exist: "+PathOldSession); return 0; }
    String FileHeader = getHeader(PathOldSession);
    long GpsTime = getFirstGpsTime(PathOldSession);
    long NextSlice = GpsTime+IntervalNanos;
    String FilePath = getLogFilePath(GpsTime);
    BufferedWriter fw = getLogFileWriter(FilePath, FileHeader);
    CsvLineParser csvLineParser = new CsvLineParser();
    try (CsvFileParser csvParser = new CsvFileParser(PathOldSession))
    {
      int NumRaw = 0;
      int NumFix = 0;
      long StartTime = GpsTime;
      long LogTime = GpsTime;
      int NumSessions = 1;
      String Line;
      // skip the leading comment and empty lines
      do
      {
        Line = csvParser.nextLine();
      }
      while (Line != null && (Line.length()==0 || Line.charAt(0)==COMMENT_CHAR));
      // a file without data lines ends here in an exception and returns 0
      do
      {
        // Only fix and measurement lines are copied; comment lines after the data start, and any
        // other prefixes, are dropped from the slices.
        switch (first3(Line))
        {
          case FIX_KEY:
          {
            // Fix lines stay in the current slice without any time check.
            ++NumFix;
            fw.append(Line).append('\n');
            break;
          }
          case RAW_KEY:
          {
            csvLineParser.setLine(Line);
            csvLineParser.skip_next_values(2); // key and one unused column
            long TimeNanos = csvLineParser.next_long();
            csvLineParser.skip_next_values(2); // two unused columns
            long FullBiasNanos = csvLineParser.next_long();
            // Measurements with the Long.MIN_VALUE bias stay in the current slice and neither
            // advance LogTime nor trigger a cut.
            if (FullBiasNanos != Long.MIN_VALUE)
            {
              GpsTime = TimeNanos - FullBiasNanos;
              // With a 60 s interval and a first time T, a measurement at T+61 s closes the
              // current file, opens one named for T+61 s and moves the next cut to T+121 s. The
              // measurement itself becomes the first line of the new slice.
              if (GpsTime >= NextSlice)
              {
                fw.flush();
                fw.close();
                // The counters describe the closed slice only, and each closed slice takes the
                // next ID from FirstID.
                LogSession ses = createSessionLocal(FilePath, NumRaw, NumFix, StartTime, LogTime, FirstID++);
                if (LogUi != null)
                {
                  LogUi.postProgress(ses.FileSize, FileOldLength);
                  // With a progress poster the slice goes straight to the front, skipping the
                  // validity and duplicate checks and the save that addSessionFront performs; the
                  // save from deleteSession at the end writes it out.
                  m_Sessions.add(0,ses);
                }
                else
                  addSessionFront(ses);
                NextSlice = GpsTime+IntervalNanos;
                FilePath = getLogFilePath(GpsTime);
                fw = getLogFileWriter(FilePath, FileHeader);
                NumRaw = 0;
                NumFix = 0;
                StartTime = GpsTime;
                ++NumSessions;
              }
              LogTime = GpsTime;
            }
            ++NumRaw;
            fw.append(Line).append('\n');
          }
        }
      }
      while ((Line = csvParser.nextLine()) != null);
      // finish the last slice and drop the old session
      fw.flush();
      fw.close();
      // The last slice is rescanned from disk, so its ID comes from Prefs.CurrentSessionID rather
      // than FirstID; deleteSession then drops the old entry, saves the index and deletes the old
      // file.
      LogSession ses = createSessionLocal(FilePath);
      addSessionFront(ses);
      deleteSession(PathOldSession);
      return NumSessions;
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception "+e);
      try
      {
        if (fw != null)
          fw.close();
      }
      catch (IOException ce)
      {
        Log.i(TAG, "Exception "+ce);
      }
    }
    return 0;
  }
  
  
  /**
   * StartTime and LogTime arrive as GPS nanoseconds and are stored as a UTC start in ms and a
   * duration in ms; for example, GPS times 90 s apart give LogTime 90,000. Reading file time and
   * size after the writer is closed lets isValid match them later. A missing file gives null.
   */
  public static LogSession createSessionLocal(String path, int NumRaw, int NumGps, long StartTime, long LogTime, int SessionID)
  {
    long eStart = DateTimeUtils.GpsNanosToUtcMillis(StartTime);
    long eEnd = DateTimeUtils.GpsNanosToUtcMillis(LogTime);
    long logTime = eEnd  - eStart;
    long FileTime, FileSize;
    try
    {
      File file = new File(path);
      if (!file.exists())
      {
        Log.i(TAG, "file doesn't exist: "+path);
        return null;
      }
      FileTime = file.lastModified();
      FileSize = file.length();
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception "+e);
      return null;
    }
    LogSession LSes = new LogSession();
    LSes.FilePath = path;
    LSes.FileTime = FileTime;
    LSes.FileSize = FileSize;
    LSes.StartTime = eStart;
    LSes.LogTime = logTime;
    LSes.NumGps = NumGps;
    LSes.NumRaw = NumRaw;
    LSes.SessionID = SessionID;
    LSes.UploadState = UploadStates.Local;
    return LSes;
  }


  /**
   * Scans the whole file to count fix and measurement lines. StartTime comes from the first
   * measurement that converts to a nonzero time, and the duration runs to the last measurement
   * line. No measurements, a missing file or an exception gives null, and each success consumes a
   * new ID from Prefs.CurrentSessionID.
   */
  public static LogSession createSessionLocal(String path)
  {
    long FileTime, FileSize;
    try
    {
      File file = new File(path);
      if (!file.exists())
      {
        Log.i(TAG, "file doesn't exist: "+path);
        return null;
      }
      FileTime = file.lastModified();
      FileSize = file.length();
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception "+e);
      return null;
    }
    try (CsvFileParser csvParser = new CsvFileParser(path))
    {
      int NumRaw = 0;
      int NumFix = 0;
      long StartTime = 0;
      String LastRaw = null;
      String Line;
      while ((Line = csvParser.nextLine()) != null)
        switch (first3(Line))
        {
          case FIX_KEY: ++NumFix; break;
          case RAW_KEY:
          {
            ++NumRaw;
            if (StartTime == 0)
              StartTime = getUtcMillisOfMeasurement(Line);
            LastRaw = Line;
            break;
          }
        }
      if (NumRaw==0)
      {
        Log.i(TAG, "no measurements");
        return null;
      }
      long logTime = getUtcMillisOfMeasurement(LastRaw)-StartTime;
      LogSession LSes = new LogSession();
      LSes.FilePath = path;
      LSes.FileTime = FileTime;
      LSes.FileSize = FileSize;
      LSes.StartTime = StartTime;
      LSes.LogTime = logTime;
      LSes.NumGps = NumFix;
      LSes.NumRaw = NumRaw;
      LSes.SessionID = Prefs.CurrentSessionID.inc();
      LSes.UploadState = UploadStates.Local;
      return LSes;
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception "+e);
    }
    return null;
  }


  /**
   * Both fields default to 0.0, which is what callers get when no fix is found or reading fails.
   */
  public static class Location
  {
    public double Latitude = 0.0;
    public double Longitude = 0.0;
  }


  /**
   * Among at most 100 fix lines that pass both key checks, keeps the position with the smallest
   * accuracy value. On ties the earlier line wins. Any exception returns zeros, even if a position
   * was already found.
   */
  public static Location getLocation(String path)
  {
    Location Loc = new Location();
    double Latitude = 0.0;
    double Longitude = 0.0;
    float smallestAccuracy = 1000000000;
    int gpsMsgCount = 0;
    CsvLineParser csvLineParser = new CsvLineParser();
    try (CsvFileParser csvParser = new CsvFileParser(path))
    {
      String Line;
      while ((Line = csvParser.nextLine()) != null)
      {
        if (first3(Line) != FIX_KEY)
          continue;
        csvLineParser.setLine(Line);
        if (csvLineParser.next_Hash() != FIX_KEY)
          continue;
        // The expected layout after the two key fields is latitude, longitude, two skipped values,
        // then accuracy.
        if (csvLineParser.next_Hash() != GPS_KEY)
          continue;
        double lat = csvLineParser.next_double();
        double lon = csvLineParser.next_double();
        csvLineParser.skip_next_value();
        csvLineParser.skip_next_value();
        float acc = csvLineParser.next_float();
        if (acc < smallestAccuracy)
        {
          Latitude = lat;
          Longitude = lon;
          smallestAccuracy = acc;
        }
        ++gpsMsgCount;
        if (gpsMsgCount >= 100)
          break;
      }
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception " + e);
      return Loc;
    }
    Loc.Latitude = Latitude;
    Loc.Longitude = Longitude;
    return Loc;
  }


  /**
   * A null session gives a 0.0 location instead of reading a file.
   */
  public static Location getLocation(LogSession ses)
  {
    if (ses==null)
      return new Location();
    else
      return getLocation(ses.FilePath);
  }
  
  
  /**
   * Counts lines like the one-argument overload but takes the start from the caller; LogTime is
   * the file's modification time minus startTime, so startTime must be in the same milliseconds as
   * File.lastModified.
   */
  public static LogSession createSessionLocal(String path, long startTime)
  {
    long FileTime, FileSize;
    try
    {
      File file = new File(path);
      if (!file.exists())
      {
        Log.i(TAG, "file doesn't exist: " + path);
        return null;
      }
      FileTime = file.lastModified();
      FileSize = file.length();
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception " + e);
      return null;
    }
    try (CsvFileParser csvParser = new CsvFileParser(path))
    {
      int NumRaw = 0;
      int NumFix = 0;
      String Line;
      while ((Line = csvParser.nextLine()) != null)
        switch (first3(Line))
        {
          case FIX_KEY:
            ++NumFix;
            break;
          case RAW_KEY:
            ++NumRaw;
            break;
        }
      if (NumRaw==0)
      {
        Log.i(TAG, "no measurements");
        return null;
      }
      long logTime = FileTime - startTime;
      LogSession LSes = new LogSession();
      LSes.FilePath = path;
      LSes.FileTime = FileTime;
      LSes.FileSize = FileSize;
      LSes.StartTime = startTime;
      LSes.LogTime = logTime;
      LSes.NumGps = NumFix;
      LSes.NumRaw = NumRaw;
      LSes.SessionID = Prefs.CurrentSessionID.inc();
      LSes.UploadState = UploadStates.Local;
      return LSes;
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception " + e);
    }
    return null;
  }


  /**
   * Replaces the current list with the file's rows, which are in the column order save writes,
   * with the state stored by its enum name. Every line, comments and empty lines included, is
   * hashed with a '\n'. A malformed row ends parsing but keeps the rows read before it, and the
   * modification time is then added to the hash for the Prefs comparison.
   */
  private int _load(File file)
  {
    if (!file.exists())
      return 0;
    clear();
    Utils.KnutHash hash = new Utils.KnutHash();
    try (CsvFileParser csvParser = new CsvFileParser(file.getAbsolutePath()))
    {
      CsvLineParser csvLineParser = new CsvLineParser();
      String Line;
      while ((Line = csvParser.nextLine()) != null)
      {
        hash.addToHash(Line).addToHash('\n');
        if (Line.length()==0)
          continue;
        if (Line.charAt(0)==COMMENT_CHAR)
          continue;
        csvLineParser.setLine(Line);
        LogSession ses = new LogSession();
        ses.FilePath = csvLineParser.next_String();
        ses.FileSize = csvLineParser.next_long();
        ses.FileTime = csvLineParser.next_long();
        ses.StartTime = csvLineParser.next_long();
        ses.LogTime = csvLineParser.next_long();
        ses.SessionID = csvLineParser.next_int();
        ses.NumRaw = csvLineParser.next_int();
        ses.NumGps = csvLineParser.next_int();
        ses.UploadState = UploadStates.valueOf(csvLineParser.next_String());
        m_Sessions.add(ses);
      }
    }
    catch (Exception e)
    {
      Log.i(TAG, "Exception " + e);
    }
    hash.addToHash(Long.toString(file.lastModified()));
    m_HashCorrect = (Prefs.SessionsHash.get() == hash.getHash());
    return m_Sessions.size();
  }


  /**
   * An empty list removes the index file instead of writing an empty one. Otherwise rows are
   * written in the order _load reads them, and the hash of the content plus the new modification
   * time goes to Prefs for the next load to check.
   */
  private void save(String path)
  {
    if (m_Sessions == null || m_Sessions.size()==0)
    {
      deletefile(path);
      return;
    }
    csv.open_new(path);
    for (LogSession ses : m_Sessions)
    {
      csv.appendC(ses.FilePath);
      csv.appendC(ses.FileSize);
      csv.appendC(ses.FileTime);
      csv.appendC(ses.StartTime);
      csv.appendC(ses.LogTime);
      csv.appendC(ses.SessionID);
      csv.appendC(ses.NumRaw);
      csv.appendC(ses.NumGps);
      csv.appendE(ses.UploadState);
    }
    try
    {
      csv.close();
    }
    catch (Exception e)
    {
    }
    csv.addToHash_asUnsignedText(csv.getLastModified());
    Prefs.SessionsHash.set(csv.getHash());
  }


  /**
   * Writes the same rows to another path with its own hash, but adds the modification time of
   * m_FileLocation, so the logged hash can be compared with the saved one. Errors are ignored, and
   * only the elapsed time is always logged.
   */
  public void export(String ExportPath)
  {
    Stopwatch stopwatch = new Stopwatch();
    stopwatch.start();

    try (CsvCreator csv = new CsvCreator(ExportPath))
    {
      Log.i(TAG, "export sessions");
      csv.doHash();
      for (LogSession ses : m_Sessions)
      {
        csv.appendC(ses.FilePath);
        csv.appendC(ses.FileSize);
        csv.appendC(ses.FileTime);
        csv.appendC(ses.StartTime);
        csv.appendC(ses.LogTime);
        csv.appendC(ses.SessionID);
        csv.appendC(ses.NumRaw);
        csv.appendC(ses.NumGps);
        csv.appendE(ses.UploadState);
      }
      csv.flush();
      csv.addToHash_asUnsignedText(new File(m_FileLocation).lastModified());
      Log.i(TAG, "hash = " + csv.getHash());
      Log.i(TAG, "saved hash = " + Prefs.SessionsHash.get());
    }
    catch (Exception e)
    {
    }
    stopwatch.stop();
    Log.i(TAG, "time for export: " + stopwatch.TotalMilliseconds() + " ms");
  }


  /**
   * Counts entries whose state is not Posted.
   */
  public int getNumSessionsNotFinished()
  {
    int count = 0;
    if (m_Sessions == null || m_Sessions.size()==0)
    return 0;
    for (LogSession ses : m_Sessions)
      if (!ses.isFinished())
        count++;
    return count;
  }


  /**
   * Returns null, not an empty array, when every entry is finished; otherwise the unfinished
   * entries come in list order.
   */
  public LogSession[] getAllSessionsNotFinished()
  {
    int count = getNumSessionsNotFinished();
    if (count==0)
      return null;
    LogSession[] list = new LogSession[count];
    int i = 0;
    for (LogSession ses : m_Sessions)
      if (!ses.isFinished())
        list[i++] = ses;
    return list;
  }


  /**
   * Walks backwards so removing by index does not shift entries still to be checked; the index is
   * saved once, and only if something was removed.
   */
  public void validate()
  {
    boolean save = false;
    for (int i = m_Sessions.size()-1;i>=0;--i)
    {
      LogSessions.LogSession ses = m_Sessions.get(i);
      if (!ses.isValid())
      {
        m_Sessions.remove(i);
        save =true;
      }
    }
    if (save)
      save();
  }


  /**
   * Only Posted counts as finished. The index stores states by name and Bundles store them by
   * ordinal, so renaming breaks loading and reordering breaks Bundles.
   */
  public enum UploadStates
  {
    Local,
    Uploaded,
    Posted
  }


  /**
   * The string constants are the Bundle keys shared by toBundle and setup.
   */
  public static class LogSession
  {
    public static final String FILE_PATH = "FilePath";
    public static final String FILE_SIZE = "FileSize";
    public static final String FILE_TIME = "FileTime";
    public static final String START_TIME = "StartTime";
    public static final String LOG_TIME = "LogTime";
    public static final String SESSION_ID = "SessionID";
    public static final String NUM_RAW = "NumRaw";
    public static final String NUM_GPS = "NumGps";
    public static final String STATE = "State";

    private static final String TAG = "DemoLogSession";

    public String FilePath = null;
    public long FileSize=0;
    public long FileTime=0;
    public long StartTime=0;
    public long LogTime=0;
    public int SessionID=0;
    public int NumRaw=0;
    public int NumGps=0;

    /**
     * Protected, so code outside the package reads it through getUploadState and changes it
     * through LogSessions.setUploadState.
     */
    protected UploadStates UploadState = UploadStates.Local;

    public UploadStates getUploadState()
    {
      return UploadState;
    }

    public LogSession()
    {
    }

    /**
     * SessionID is not a parameter and stays 0.
     */
    public LogSession(String FilePath, long FileSize, long FileTime, long StartTime, long LogTime, int NumRaw, int NumGps, UploadStates UploadState)
    {
      this.FilePath = FilePath;
      this.FileSize = FileSize;
      this.FileTime = FileTime;
      this.StartTime = StartTime;
      this.LogTime = LogTime;
      this.NumRaw = NumRaw;
      this.NumGps = NumGps;
      this.UploadState = UploadState;
    }


    public Bundle toBundle()
    {
      Bundle b = new Bundle();
      b.putString(FILE_PATH, FilePath);
      b.putLong(FILE_SIZE, FileSize);
      b.putLong(FILE_TIME, FileTime);
      b.putLong(START_TIME, StartTime);
      b.putLong(LOG_TIME, LogTime);
      b.putInt(SESSION_ID, SessionID);
      b.putInt(NUM_RAW, NumRaw);
      b.putInt(NUM_GPS, NumGps);
      b.putInt(STATE, UploadState.ordinal());
      return b;
    }

    /**
     * Missing keys fall back to defaults, so a state of 0 gives Local; an ordinal outside the enum
     * throws.
     */
    public void setup(Bundle obj)
    {
      FilePath = obj.getString(FILE_PATH, "");
      FileSize = obj.getLong(FILE_SIZE, 0);
      FileTime = obj.getLong(FILE_TIME, 0);
      StartTime = obj.getLong(START_TIME, 0);
      LogTime = obj.getLong(LOG_TIME, 0);
      SessionID = obj.getInt(SESSION_ID, 0);
      NumRaw = obj.getInt(NUM_RAW, 0);
      NumGps = obj.getInt(NUM_GPS, 0);
      UploadState = UploadStates.values()[obj.getInt(STATE, 0)];
    }

    public boolean isFinished()
    {
      return (UploadStates.Posted == UploadState);
    }

    /**
     * A session is valid only if it has measurements and its file still exists with exactly the
     * recorded modification time and size, so any rewrite of the data file invalidates it.
     */
    public boolean isValid()
    {
      if (NumRaw == 0)
        return false;
      long CurrentFileSize;
      long LastModified;
      try
      {
        File file = new File(FilePath);
        if (!file.exists())
          return false;
        LastModified = file.lastModified();
        if (FileTime != LastModified)
          return false;
        CurrentFileSize = file.length();
      }
      catch (Exception e)
      {
        Log.e(TAG, "Exception "+e);
        Log.e(TAG, "error with file: "+FilePath);
        return false;
      }
      if (FileSize==CurrentFileSize)
        return true;
      else
        return false;
    }
  }

  /**
   * Rebuilds a session from the keys toBundle writes.
   */
  public static LogSession FromBundle(Bundle b)
  {
    LogSession ses = new LogSession();
    ses.setup(b);
    return ses;
  }


  public static class SessionSlicer
  {
    final LogSessions m_Sessions;
    final String m_FilePath;
    
    SessionSlicer(LogSessions logSessions, String FilePath)
    {
      m_Sessions = logSessions;
      m_FilePath = FilePath;
    }
  }
  
  
  /**
   * Logs each entry's fields in list order, front first.
   */
  public void printout()
  {
    if (m_Sessions == null)
    {
      Log.i(TAG, "m_Sessions = null");
      return;
    }
    int size = m_Sessions.size();
    Log.i(TAG, "ArrayOfLogSession size = " + size);
    for (int i = 0; i < size; ++i)
    {
      LogSession ses = m_Sessions.get(i);
      Log.i(TAG, "session " + i);
      Log.i(TAG, "FilePath = " + ses.FilePath);
      Log.i(TAG, "FileSize = " + ses.FileSize);
      Log.i(TAG, "FileTime = " + ses.FileTime);
      Log.i(TAG, "StartTime = " + ses.StartTime);
      Log.i(TAG, "LogTime = " + ses.LogTime);
      Log.i(TAG, "SessionID = " + ses.SessionID);
      Log.i(TAG, "NumRaw = " + ses.NumRaw);
      Log.i(TAG, "NumGps = " + ses.NumGps);
      Log.i(TAG, "UploadState = " + ses.UploadState);
    }
  }
  
  
}
