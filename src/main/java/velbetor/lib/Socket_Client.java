/*
 * A TCP client connects on a background thread, then reads on a second thread while the connecting
 * thread runs a write loop. Subclasses supply the parse_read callbacks for incoming data and
 * parse_write for outgoing data. The volatile numWriteFlag drives the write loop. The shared
 * m_bRunThread flag stops both loops once it is cleared. When pktSize is 0, each write is preceded
 * by a 4-byte little-endian length header, which readFunctionHaveHeader decodes. The other read
 * methods parse lines, fixed-size frames or a byte count read straight from the stream.
 */
package velbetor.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * parse_read runs on the reader thread, while parse_write runs on the connecting thread, so state
 * shared between them crosses threads.
 */
public abstract class Socket_Client {

  private Socket socket = null;
  public InputStream _in;
  public OutputStream _out;
  private String ip;
  private int port;
  /**
   * 0 makes the writer sleep writeSleep ms, 1 asks for one parse_write call, and -1 ends the
   * connection.
   */
  public volatile int numWriteFlag;
  /**
   * Milliseconds; 0 or less gives the socket a 15000 ms timeout, and the timeout() hook is then
   * never called.
   */
  private int timeout = 0;
  /**
   * 0 selects length-header framing and the "quit" farewell; above 0 it only sizes the socket send
   * buffer.
   */
  private int pktSize = 0;
  private int writeSleep = 0;
  /**
   * Updated after each chunk is written to the file, so it holds the bytes stored so far and the
   * total once the transfer ends.
   */
  public int fileCount;
  /**
   * Set true only after both streams exist; clearing it ends each read and write loop at its next
   * check.
   */
  private volatile boolean m_bRunThread = false;
  /**
   * timeout is still 0 when setTimeout runs here, so a timeout of 0 returns early, and with no
   * socket yet the value is only stored.
   */
  protected Socket_Client(String ip, int port, int timeout, int pktSize) {
    this.ip = ip;
    this.port = port;
    this.pktSize = pktSize;
    setTimeout(timeout);
    setWriteSleep(30);
  }

  /**
   * Takes effect on the next open, because the connection thread reads ip and port when it starts.
   */
  public void setSocketClientInfo(String ip, int port) {
    this.ip = ip;
    this.port = port;
  }

  public void setWriteSleep(int ms) {
    this.writeSleep = ms;
  }

  /**
   * A live socket gets the new read timeout at once; otherwise the value is used by the next
   * connect.
   */
  public void setTimeout(int time) { // ms
    if(this.timeout == time){
      return;
    }
    this.timeout = time;
    if (this.socket != null) {
      try {
        this.socket.setSoTimeout(time <= 0 ? 15000 : time);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Called first on the connection thread, before the address is resolved.
   */
  public void value_default() {
  }

  /**
   * Called last on the connection thread, after the streams and socket are closed.
   */
  public void value_close() {
  }

  /**
   * Called on a read timeout or a connect or I/O failure, but only when timeout is above 0.
   */
  public void timeout() {
  }

  // Reads lines terminated by CR/LF; a line longer than the buffer closes the connection.
  public void readFunctionString() {
    try {
      byte[] buf = new byte[128];
      while (m_bRunThread) {
        int readCount = 0;
        int one = 0;
        try {
          while (true) {
            // At most 125 bytes fit in a line, which leaves room for the line end.
            if (readCount >= buf.length - 3) {
              System.out.println("read > " + (buf.length - 3)
                  + "B, to socket close >> readString=" + new String(buf, 0, readCount));
              m_bRunThread = false;
              break;
            }
            one = _in.read();
            buf[readCount++] = (byte) one;
            // With "ab\r\n", reading '\n' makes readCount 4 and buf[2] is '\r', so the line ends;
            // a bare '\n' also ends it.
            if (!m_bRunThread
                || (readCount >= 2
                && (buf[readCount - 2] == '\r' || buf[readCount - 1] == '\n'))) {
              break;
            }
          }
          if (m_bRunThread && readCount >= 2) {
            int startPoint = 0;
            // Skips leading zero bytes and drops the line end, CR/LF or a bare LF.
            while (buf[startPoint] == 0) {
              startPoint++;
            }
            String msg = new String(buf, startPoint,
                readCount - (buf[readCount - 2] == '\r' ? 2 : 1) - startPoint);
            System.out.println("read msg=" + msg);
            // Any case of "quit" is passed on as "quit" and ends the loop.
            if (msg != null && !msg.equalsIgnoreCase("quit")) {
              parse_read(msg);
            } else {
              parse_read("quit");
              m_bRunThread = false;
              break;
            }
          } else {
            break;
          }
        } catch (SocketTimeoutException te) {
          Log.e("socket", "timeout: " + timeout);
          if (timeout > 0) {
            timeout();
            break;
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    m_bRunThread = false;
  }

  /**
   * Each message is a 4-byte little-endian length followed by at most that many bytes; a zero byte
   * ends the body early and is dropped.
   */
  public void readFunctionHaveHeader() {
    try {
      byte[] buf = new byte[1024];
      while (m_bRunThread) {
        try {
          int readCount = 0;
          while (m_bRunThread && readCount < 4) {
            int tempcount = _in.read(buf, readCount, 4 - readCount);
            // A negative count means the peer closed the stream, which is reported as "quit".
            if (tempcount < 0) {
              m_bRunThread = false;
              parse_read("quit");
              break;
            }
            readCount += tempcount;
          }
          if (m_bRunThread && readCount >= 4) {
            int len = byteToInt(buf);
            // The body must fit the 1024-byte buffer; a header with its top bit set gives a
            // negative len.
            if (len < 0 || len > buf.length) {
              System.out.println("read header length=" + len + ", to socket close");
              m_bRunThread = false;
              break;
            }
            readCount = 0;
            int one;
            do {
              one = _in.read();
              buf[readCount++] = (byte) one;
              if (buf[readCount - 1] == 0) {
                readCount--;
                break;
              }
            } while (m_bRunThread && readCount < len);
            String msg = new String(buf, 0, readCount);
            System.out.println("read msg=" + msg);
            if (msg != null && !msg.equalsIgnoreCase("quit")) {
              parse_read(msg);
            } else {
              parse_read("quit");
              m_bRunThread = false;
            }
          } else {
            break;
          }
        } catch (SocketTimeoutException te) {
          if (timeout > 0) {
            timeout();
            break;
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    m_bRunThread = false;
  }

  /**
   * The same array is passed to parse_read for every frame and overwritten by the next one, so a
   * callback must copy any bytes it keeps.
   */
  public void readFunctionFixedSize(final int size) {
    byte[] buf = new byte[size];

    try {
      while (m_bRunThread) {
        int readCount = 0;
        try {
          while (m_bRunThread && readCount < size) {
            int tempcount = _in.read(buf, readCount, size - readCount);
            if (tempcount < 0) {
              m_bRunThread = false;
              break;
            }
            readCount += tempcount;
          }
          if (m_bRunThread && readCount >= size) {
            parse_read(buf);
          } else {
            break;
          }
        } catch (SocketTimeoutException te) {
          if (timeout > 0) {
            timeout();
            break;
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
    m_bRunThread = false;
  }

  public void readJSONFunction() {
    char[] buf = new char[1024 * 10];
    StringBuilder sb = new StringBuilder();
    try {
      BufferedReader rd = new BufferedReader(new InputStreamReader(_in, "UTF-8"));

      while (m_bRunThread) {
        int count = 0;
        if (sb.length() > 0) {
          sb.setLength(0);
        }
        try {
          // On end of stream the inner loop exits with whatever was gathered, which is passed on
          // before the connection ends.
          while ((count = rd.read(buf)) != -1) {
            sb.append(buf, 0, count);
            // A read that ends with '}' closes the message: chunks "{\"a\":" and "1}" are joined
            // and passed on as one string.
            if (buf[count - 1] == '}') {
              break;
            }
          }
          if (sb.length() > 0) {
            parse_read(sb.toString());
          }
          if (count == -1) {
            break;
          }
        } catch (SocketTimeoutException te) {
          if (timeout > 0) {
            timeout();
            break;
          }
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
      if (timeout > 0) {
        timeout();
      }
    }
    m_bRunThread = false;
  }

  public void writeFunction() {
    while (m_bRunThread) {
      switch (numWriteFlag) {
        case 0:
          Sleep(writeSleep);
          break;
        case 1:
          // The flag is cleared before the callback, so a request raised during parse_write gives
          // another pass.
          numWriteFlag = 0;
          parse_write();
          break;
        case -1:
          // write still sends here because m_bRunThread is true until the next line.
          if (pktSize == 0) {
            write("quit");
          }
          m_bRunThread = false;
          break;
        default:
          break;
      }
    }
  }

  /**
   * Little-endian order: 300 is sent as 0x2C, 0x01, 0x00, 0x00.
   */
  public void writeHeader(final int length) throws IOException {
    byte b[] = new byte[4];
    b[0] = (byte) (length & 0xff);
    b[1] = (byte) ((length >> 8) & 0xff);
    b[2] = (byte) ((length >> 16) & 0xff);
    b[3] = (byte) ((length >> 24) & 0xff);
    _out.write(b);
  }

  /**
   * Does nothing unless the connection is running; text is encoded with the platform default
   * charset.
   */
  public void write(final String msg) {
    if (m_bRunThread) {
      try {
        if (this.pktSize == 0) {
          // The header counts the bytes sent, which for non-ASCII text are more than the chars.
          this.writeHeader(msg.getBytes().length);
        }
        System.out.println("send msg=" + msg);
        _out.write(msg.getBytes());
        _out.flush();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Stops early at end of stream and decodes only the bytes that arrived; returns null if reading
   * fails.
   */
  public Bitmap readBitmapFromByteArray(final int Filelength, BitmapFactory.Options options) {
    int readCount = 0;
    Bitmap bitmap = null;
    byte[] buf = new byte[Filelength];
    try {
      while (readCount < Filelength) {
        int tempcount = _in.read(buf, readCount, Filelength - readCount);
        if (tempcount > 0) {
          readCount += tempcount;
        } else {
          break;
        }
      }
      bitmap = BitmapFactory.decodeByteArray(buf, 0, readCount, options);
    } catch (IOException e) {
      e.printStackTrace();
    }
    return bitmap;
  }

  /**
   * Copies the stream to the file in chunks of at most 1024 bytes; a stream that ends early leaves
   * a shorter file.
   */
  public void writeFileFromByteArrayStream(final int Filelength, final String filepath) {
    byte[] buf = new byte[1024];
    int tempcount = 0, leftCount = 0;
    fileCount = 0;
    try (FileOutputStream out = new FileOutputStream(filepath)) {
      while (fileCount < Filelength) {
        leftCount = Filelength - fileCount;
        leftCount = (leftCount > 1024) ? 1024 : leftCount;
        tempcount = _in.read(buf, 0, leftCount);
        if (tempcount > 0) {
          out.write(buf, 0, tempcount);
          fileCount += tempcount;
        } else {
          break;
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * The whole buffer is decoded, so if the stream ends early, the unread tail becomes NUL
   * characters.
   */
  public String getStringFormByteArrayStream(final int fileLength) {
    int readCount = 0;
    String receive = null;
    byte[] buf = new byte[fileLength];

    try {
      while (readCount < fileLength) {
        int tempcount = _in.read(buf, readCount, fileLength - readCount);
        if (tempcount > 0) {
          readCount += tempcount;
        } else {
          break;
        }
      }
      receive = new String(buf, "UTF-8");
    } catch (IOException e) {
      e.printStackTrace();
    }
    return receive;
  }

  public void setWriteType_Nothing() {
    setWriteType(0);
  }

  public void setWriteType_Quit() {
    setWriteType(-1);
  }

  public void setWriteType_Write() {
    setWriteType(1);
  }

  public void setWriteType(int value) {
    numWriteFlag = value;
  }

  public void open() {
    // Flag 1 makes the first pass of the writer call parse_write right after connecting.
    numWriteFlag = 1;
    new MyClient().start();
  }

  public void close() {
    // Closing the socket also makes a read blocked on it throw, so the reader thread ends instead
    // of waiting.
    m_bRunThread = false;
    try {
      if (this.socket != null) {
        this.socket.close();
        this.socket = null;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public void Sleep(long time) {
    try {
      Thread.sleep(time);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reverses writeHeader on the first four bytes of buf.
   */
  private int byteToInt(byte[] buf) {
    int i = 0;
    int b1 = (buf[i++] & 0xff);
    int b2 = ((buf[i++] << 8) & 0xff00);
    int b3 = ((buf[i++] << 16) & 0xff0000);
    int b4 = ((buf[i++] << 24) & 0xff000000);
    return b1 + b2 + b3 + b4;
  }

  private class MyClient extends Thread {
    public void run() {
      try {
        value_default();
        SocketAddress sc_add;
        sc_add = new InetSocketAddress(InetAddress.getByName(ip), port);
        socket = new Socket();
        // A timeout of zero or less falls back to 15000 ms for the connect and the reads, matching
        // setTimeout's socket default.
        socket.connect(sc_add, timeout > 0 ? timeout : 15000);
        socket.setSoTimeout(timeout > 0 ? timeout : 15000);
        socket.setKeepAlive(true);
        if (pktSize > 0) {
          socket.setSendBufferSize(pktSize);
        }
        _in = socket.getInputStream();
        _out = socket.getOutputStream();
        // Set only after both streams are assigned, so neither loop runs before they exist.
        m_bRunThread = true;
        // Only the JSON reader is started; it shares m_bRunThread with the writer loop below.
        new Thread() {
          public void run() {
            readJSONFunction();
          }
        }.start();
        // Blocks until the writer loop ends; the finally block then closes the socket, which also
        // ends the reader.
        writeFunction();
      } catch (UnknownHostException e) {
        e.printStackTrace();
        if (timeout > 0) {
          timeout();
        }
      } catch (SocketException se) {
        se.printStackTrace();
        if (timeout > 0) {
          timeout();
        }
      } catch (IOException e) {
        e.printStackTrace();
        if (timeout > 0) {
          timeout();
        }
      } finally {
        // Runs on every path, including a failed connect, so value_close is always called once per
        // open.
        m_bRunThread = false;
        try {
          if (_in != null) {
            _in.close();
            _in = null;
          }
          if (_out != null) {
            _out.close();
            _out = null;
          }
          if (socket != null) {
            socket.close();
            socket = null;
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
        value_close();
      }
    }
  }

  public abstract void parse_read(final byte[] data);

  public abstract void parse_read(final String msg);

  public abstract void parse_write();
}
