/* Stand-in for the UIA host library's endpoint (stubs/): one target CPU of a session, with its
   logger decoder and the program (ELF out file) used to resolve code addresses. */
package com.ti.uia.host.core;

import com.ti.uia.host.config.SessionManager;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/** A live endpoint of a session. */
public class Endpoint {
    private static final int SHT_SYMTAB = 2;
    private static final int STT_FUNC = 2;

    private final String name;
    private final String loggerName;
    private String outFile;
    private final TargetWordDecoder wordDecoder = new TargetWordDecoder(false);
    private ILoggerDecoder loggerDecoder;

    private String symbolsPath;
    private List<Symbol> symbols;

    private static final class Symbol {
        final long start;
        final long size;
        final String name;

        Symbol(long start, long size, String name) {
            this.start = start;
            this.size = size;
            this.name = name;
        }
    }

    public Endpoint(String name, String loggerName, String outFile) {
        this.name = name;
        this.loggerName = loggerName;
        this.outFile = outFile;
    }

    /** Little-endian word decoder for this endpoint's target. */
    public TargetWordDecoder getTargetWordDecoder() {
        return wordDecoder;
    }

    public synchronized void setOutFile(String outFile) {
        this.outFile = outFile;
    }

    public synchronized String getOutFile() {
        return outFile;
    }

    /** Creates the decoder once, from the factory registered for this endpoint's logger. */
    public synchronized ILoggerDecoder getLoggerDecoder() throws IFactory.FactoryException {
        if (loggerDecoder == null) {
            ILoggerDecoderFactory f = SessionManager.getDefault().getLoggerDecoderFactory(loggerName);
            if (f == null) {
                throw new IFactory.FactoryException("No logger decoder factory registered for " + loggerName);
            }
            loggerDecoder = f.createInstance(this);
        }
        return loggerDecoder;
    }

    /**
     * Returns the name of the function whose symbol covers {@code address}, or null.
     * Symbols come from the out file (ELF32 little-endian) and are read once per path.
     */
    public synchronized String lookupFunction(long address) {
        if (outFile == null) {
            return null;
        }
        if (symbols == null || !outFile.equals(symbolsPath)) {
            symbolsPath = outFile;
            symbols = readSymbols(outFile);
        }
        for (Symbol s : symbols) {
            if (address >= s.start && address < s.start + s.size) {
                return s.name;
            }
        }
        return null;
    }

    /** Reads the STT_FUNC symbols with a size from every SHT_SYMTAB section; empty if unreadable. */
    private static List<Symbol> readSymbols(String path) {
        List<Symbol> result = new ArrayList<>();
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
            if (b.getInt(0) != 0x464C457F || b.get(4) != 1 || b.get(5) != 1) {
                return result;  // not ELF, not 32-bit or not little-endian
            }
            int shoff = b.getInt(0x20);
            int shentsize = b.getShort(0x2E) & 0xFFFF;
            int shnum = b.getShort(0x30) & 0xFFFF;
            for (int i = 0; i < shnum; i++) {
                int sh = shoff + i * shentsize;
                if (b.getInt(sh + 4) != SHT_SYMTAB) {
                    continue;
                }
                int symOff = b.getInt(sh + 16);
                int symSize = b.getInt(sh + 20);
                int link = b.getInt(sh + 24);
                int entSize = b.getInt(sh + 36);
                if (entSize == 0) {
                    entSize = 16;
                }
                int strOff = b.getInt(shoff + link * shentsize + 16);
                for (int e = symOff; e + entSize <= symOff + symSize; e += entSize) {
                    long value = b.getInt(e + 4) & 0xFFFFFFFFL;
                    long size = b.getInt(e + 8) & 0xFFFFFFFFL;
                    int info = b.get(e + 12);
                    if ((info & 0xF) != STT_FUNC || size == 0) {
                        continue;
                    }
                    result.add(new Symbol(value & ~1L, size, readString(b, strOff + b.getInt(e))));
                }
            }
        } catch (IOException | RuntimeException e) {
            result.clear();
        }
        return result;
    }

    private static String readString(ByteBuffer b, int pos) {
        int end = pos;
        while (b.get(end) != 0) {
            end++;
        }
        byte[] bytes = new byte[end - pos];
        b.get(pos, bytes);
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
