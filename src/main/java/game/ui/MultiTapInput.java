package game.ui;

import z.playw.InsultBox.Mid;

public final class MultiTapInput
{
    public byte type;
    public char lastChar;
    public StringBuffer text;
    public boolean inputEnabled;
    public boolean releaseEnabled;
    public boolean hasChar;
    private short readIndex;
    private short writeIndex;
    private byte[] types;
    private char[] chars;
    private char[][] charSets;
    
    private boolean inputMode;
    private int maxLength;
    private int cycleIndex;
    private long lastPressTime;
    private int lastDigit;
    
    public MultiTapInput(final String keySequence) 
    {
        this.lastDigit = -1;
        this.inputEnabled = true;
        this.releaseEnabled = true;
        this.hasChar = false;
        this.inputMode = false;
        this.maxLength = 0;
        this.cycleIndex = 0;
        loadCharSets(keySequence);
    }
    
    private void loadCharSets(final String keySequence) 
    {
        char[][] sets = new char[10][];
        
        // Split into one sequence per key.
        final String[] sequences = MainCanvas.splitString(keySequence, '^');
        
        // Fill in charSets[][].
        for (int index = 0; index < sets.length; ++index) 
        {
            final String sequence = sequences[index];
            if (sequence != null) {
                // Create array and fill it.
                sets[index] = new char[sequence.length()];
                for (int charIndex = 0; charIndex < sequence.length(); ++charIndex) {
                    sets[index][charIndex] = sequence.charAt(charIndex);
                }
            } else {
                // Create empty array.
                sets[index] = new char[0];
            }
        }
        
        this.init(sets, 60);
        
        this.inputMode = false;
        this.cycleIndex = 0;
        this.text = null;
    }
    public synchronized void reset() 
    {
        this.readIndex = this.writeIndex;
        this.hasChar = false;
    }
    private void init(final char[][] sets, final int size) {
        this.charSets = sets;
        this.writeIndex = 0;
        this.readIndex = 0;
        this.types = new byte[size];
        this.chars = new char[size];
        this.hasChar = false;
    }
    public synchronized char poll() 
    {
        if (!this.hasChar) 
            return '\u0008';
        this.type = this.types[this.readIndex];
        this.lastChar = this.chars[this.readIndex];
        this.advanceRead();
        return this.lastChar;
    }
    public synchronized void pressKey(final int keyCode) 
    {
        if (!this.inputEnabled || MainCanvas.loading) 
        {
            return;
        }
        if (this.inputMode) 
        {
            this.pressMultiTap(keyCode);
            return;
        }
        final int digit = keyToDigit(keyCode);
        if (digit != -1) 
        {
            this.push((byte) 0, "0123456789*#".charAt(digit));
            return;
        }
        final char ch = Mid.keyChar(keyCode);
        if (ch == '\b') 
        {
            return;
        }
        this.push((byte) 0, ch);
    }
    public synchronized void releaseKey(final int keyCode) 
    {
        if (!this.releaseEnabled | this.inputMode) {
            return;
        }
        if (MainCanvas.loading) {
            return;
        }
        final int digit = keyToDigit(keyCode);
        if (digit != -1) {
            this.push((byte) 1, "0123456789*#".charAt(digit));
            return;
        }
        final char ch = Mid.keyChar(keyCode);
        if (ch == '\b') {
            return;
        }
        this.push((byte) 1, ch);
    }
    private synchronized void pressMultiTap(final int key) {
        final int digit = keyToDigit(key);
        if (digit != -1) {
            this.cycleChar(digit);
            return;
        }
        final char ch = Mid.keyChar(key);
        if (ch != '\b') {
            this.push((byte) 0, ch);
        }
    }
    private void cycleChar(final int digit) {
        final long time = System.currentTimeMillis();
        if (digit >= 0 && digit < this.charSets.length && this.charSets[digit].length > 0) {
            if (digit == this.lastDigit && this.lastPressTime + 1000L > time && this.charSets[digit].length > 1) {
                this.deleteLast();
                this.cycleIndex = (this.cycleIndex + 1) % this.charSets[digit].length;
            } else {
                this.cycleIndex = 0;
                if (this.text.length() >= this.maxLength) {
                    this.text.deleteCharAt(this.maxLength - 1);
                }
            }
            this.text.append(this.charSets[digit][this.cycleIndex]);
            this.lastPressTime = time;
            this.lastDigit = digit;
        }
    }
    private static int keyToDigit(final int keyCode) {
        switch (keyCode) {
            case 48: {
                return 0;
            }
            case 49: {
                return 1;
            }
            case 50: {
                return 2;
            }
            case 51: {
                return 3;
            }
            case 52: {
                return 4;
            }
            case 53: {
                return 5;
            }
            case 54: {
                return 6;
            }
            case 55: {
                return 7;
            }
            case 56: {
                return 8;
            }
            case 57: {
                return 9;
            }
            case 42: {
                return 10;
            }
            case 35: {
                return 11;
            }
            default: {
                return -1;
            }
        }
    }
    private void deleteLast() {
        if (this.text.length() > 0) {
            this.text.deleteCharAt(this.text.length() - 1);
        }
    }
    public synchronized void push(final byte type, final char character) {
        // A full queue keeps its unread keys and drops the new one.
        if (this.hasChar && this.readIndex == this.writeIndex) {
            return;
        }
        this.types[this.writeIndex] = type;
        this.chars[this.writeIndex] = character;
        ++this.writeIndex;
        if (this.writeIndex == this.chars.length) {
            this.writeIndex = 0;
        }
        this.hasChar = true;
    }
    private void advanceRead() {
        ++this.readIndex;
        if (this.readIndex == this.chars.length) {
            this.readIndex = 0;
        }
        this.hasChar = (this.readIndex != this.writeIndex);
    }
}
