/**
 * Runs one frame of game logic on a 32 KB byte array laid out like an 8-bit machine's memory,
 * keeping nearly all state in bytes at fixed addresses plus a few emulated registers. update is
 * the per-frame entry: while mode is 0 it runs init, and after that it runs updateSprites, which
 * steps timers, fires due commands from the 16-slot timed table at 0x4C90 and dispatches on the
 * mode byte 0x4E00 and its step bytes 0x4E02, 0x4E03 and 0x4E04. Drawing and setup work is
 * deferred: pushRecord queues (tag, argument) records in the ring at 0x4CC0, and mainLoop runs
 * them by tag. Four moving slots keep positions at 0x4D00-0x4D07 (slot 0 first, first coordinate
 * then second) and the player at 0x4D08/0x4D09, with tile pairs derived from them that index the
 * 32-byte-row cell grids at 0x4000 and 0x4400. The ptr, index, baseIndex and accumulator fields
 * are shared scratch, so many methods expect their caller to have loaded them and leave them
 * changed.
 */
public class GameLogic
{
  private static final int MEM_SIZE = 32768;
  /**
   * Addresses run from 0 to 0x7FFF. 0x4000-0x43FF holds the cell codes and 0x4400-0x47FF a second
   * layer at the same offsets. State lives from 0x4C00 up, 0x5000 and 0x5040 are read as inputs,
   * and each frame writes copies from 0x4FF2 and 0x5045 upward.
   */
  public static final byte[] memory = new byte[MEM_SIZE];
  
  public static int framesPerPaint;
  /**
   * Counted down in runPhase step 36 and zeroed by checkStartButton.
   */
  public static int titleTimer = 0;
  /**
   * moveAll sets this to 1 when the player is held against a blocking cell at a cell centre, and
   * the setDirectionSprite methods read it to choose a different code. moveAll, resetRound and
   * showGameOver clear it.
   */
  public static int playerBlocked = 0;
  /**
   * Pace words: on each call a routine rotates one word left by one bit and makes its move only
   * when the bit rotated out was 1. With 0x55555555 the first call shifts it to 0xAAAAAAAA and
   * skips, and the next call rotates it back and moves, so the mover acts on every second call.
   * The number of set bits out of 32 sets the pace.
   */
  private static int[] paceWords = new int[16];
  /**
   * Emulated 8-bit registers. statusFlags bit 0 is the carry and bit 4 the half-carry from addA
   * and addWithCarry; drawText uses bit 6 as an equal flag. accumulator is not masked after
   * arithmetic, so callers mask it where they need a byte.
   */
  private static int accumulator, statusFlags;
  /**
   * These are the high and low halves of three 16-bit pointers. The get methods mask only the low
   * half, so ptrCLow++ past 0xFF wraps inside the same 256-byte page with no carry, which
   * pushRecord and copyRun rely on. advancePtrB and advancePtrC carry into the high half instead.
   */
  private static int ptrAHigh, ptrALow, ptrBHigh, ptrBLow, ptrCHigh, ptrCLow;
  /**
   * mode is 0 until startMode runs, and resetState sets it back to 0. index and baseIndex are
   * scratch addresses: addOffsets, loadTile and computeDist2 read their operand pairs from them,
   * and the sprite methods write at offsets from index.
   */
  private static int mode, index, baseIndex;
  
  //global vars
  private static pacman game;
  /**
   * Set by checkStartButton and consumed once by drawDigits, which then plays sound 0.
   */
  private static boolean startPressed = false;
  
  /**
   * Stores the game in a static field, so every static method acts on the most recently
   * constructed instance.
   */
  public GameLogic(pacman game)
  {
    this.game = game;
  }
  
  /**
   * Sound 0 still plays when sound is disabled; every other effect is dropped in that case.
   */
  private static void playEffect(final int sound)
  {
    if(!game.soundEnabled && sound != 0) return;
    game.sound.play(sound,true);
  }
  
  private static void setPtrA(final int value)
  {
    ptrAHigh = (value >> 8) & 0xFF;
    ptrALow = value & 0xFF;
  }
  
  /**
   * Only the low half is masked, so a high half left above 0xFF by an unmasked addition yields a
   * value above 0xFFFF.
   */
  private static int getPtrA()
  {
    return (ptrAHigh << 8) | (ptrALow&0xFF);
  }
  
  private static void setPtrB(final int value)
  {
    ptrBHigh = (value >> 8) & 0xFF;
    ptrBLow = value & 0xFF;
  }
  
  private static int getPtrB()
  {
    return (ptrBHigh << 8) | (ptrBLow&0xFF);
  }
  
  private static void setPtrC(final int value)
  {
    ptrCHigh = (value >> 8) & 0xFF;
    ptrCLow = value & 0xFF;
  }
  
  private static int getPtrC()
  {
    return (ptrCHigh << 8) | (ptrCLow&0xFF);
  }
  
  /**
   * Increments with carry. From 0x12FF the low half becomes 0x100 and the high half 0x13, and
   * getPtrB masks the low half to give 0x1300.
   */
  private static void advancePtrB()
  {
    ptrBLow &= 0xFF;
    ptrBLow++;
    if(ptrBLow > 0xFF) ptrBHigh++;
  }
  
  private static void advancePtrC()
  {
    ptrCLow &= 0xFF;
    ptrCLow++;
    if(ptrCLow > 0xFF) ptrCHigh++;
  }
  
  /**
   * Decrements with borrow. From 0x0300 the low half becomes -1 and the high half 2, which reads
   * back as 0x02FF through the mask.
   */
  private static void decPtrA()
  {
    ptrALow &= 0xFF;
    ptrALow--;
    if(ptrALow < 0x00) ptrAHigh--;
  }
  
  /**
   * The word is little-endian: the byte at addr is the low half.
   */
  private static int readWord(final int addr)
  {
    return ((memory[addr+1]&0xFF)<<8) | (memory[addr]&0xFF);
  }
  
  private static void writeWord(final int addr,final int value)
  {
    memory[addr] = (byte)value;
    memory[addr+1] = (byte)(value >> 8);
  }
  
  /**
   * Example: accumulator 0xF8 plus 0x10 gives 0x108, so the carry bit is set, bit 4 stays clear,
   * and accumulator keeps the unmasked 0x108.
   */
  private static void addA(final int value)
  {
    final int sum=accumulator + value;
                statusFlags=(sum&0x100)!=0?1:0;
                statusFlags|=((accumulator^sum^value)&0x10);
    accumulator=sum;
  }
  
  /**
   * Works like addA but also adds the carry left in statusFlags bit 0, which lets drawScore chain
   * its byte-wise BCD additions.
   */
  private static void addWithCarry(final int value)
  {
    final int sum=accumulator+value+(statusFlags&1);
                statusFlags=(sum&0x100)!=0?1:0;
                statusFlags|=((accumulator^sum^value)&0x10);
    accumulator=sum;
  }
  
  /**
   * Turns the binary sum of two BCD bytes back into BCD and sets the carry for the next byte.
   * Example: 0x09+0x05 gives 0x0E, whose low nibble 14 turns it into 0x14. Example: 0x95+0x07
   * gives 0x9C, which becomes 0xA2; that is at least 0xA0, so the carry is set and 0x02 is kept.
   */
  private static void decimalAdjust()
  {
    if((accumulator%16)>=10)
    {
      accumulator-=10;
      accumulator+=0x10;
    }
    if(accumulator>=0xA0)
    {
      statusFlags|=1;
      accumulator-=0xA0;
    }else
    {
      statusFlags&=~1;
    }
  }
  
  /**
   * Destinations at or above 0x4800 use System.arraycopy, and lower ones are copied byte by byte
   * upward. The do-while copies before it tests len, so len must be at least 1.
   */
  private static void copyBytes(int dest,int src,int len)
  {
    if(dest>=0x4800)
    {
      System.arraycopy(memory,src,memory,dest,len);
    }else
    {
      do
      {
        memory[dest]=memory[src];
        dest++;
        src++;
      }while(--len!=0);
    }
  }
  
  /**
   * A zero or negative len writes nothing.
   */
  private static void fillBytes(int addr,int value,int len)
  {
    while(len>0)
    {
      memory[addr] = (byte)value;
      addr++;
      len--;
    }
  }
  
  private static void swapPtrs()
  {
    int savedB = getPtrB();
    setPtrB(getPtrC());
    setPtrC(savedB);
  }
  
  private static void swapBytes(int first,int second)
  {
    int tmp = memory[first]&0xFF;
    memory[first] = memory[second];
    memory[second] = (byte)tmp;
  }
  
  /**
   * Loads ptrC with the little-endian word at addr plus twice value, and leaves ptrB equal to addr
   * and ptrAHigh equal to value. The offset is masked to one byte, so only values 0-127 select
   * distinct entries; value 3 reads the word at addr+6.
   */
  private static void readTableWord(int addr,int value)
  {
    setPtrC(addr);
    ptrAHigh=value;
    setPtrB(readWord(getPtrC()+(ptrAHigh*2&0xFF)));
    swapPtrs();
  }
  
  /**
   * Queues one command record: high is the tag that mainLoop dispatches on, and low is its
   * argument, which mainLoop passes in ptrAHigh.
   */
  private static void pushPair(int high,int low)
  {
    ptrAHigh=high;
    ptrALow=low;
    pushRecord();
  }
  
  /**
   * Clearing mode makes the next update call startMode and rebuild everything. The three input
   * bytes are set to all ones, which the code reads as no input, because checkStartButton and
   * moveAll test for cleared bits.
   */
  public static void resetState()
  {
    mode=0;
    memory[0x5000]=-1;
    memory[0x5040]=-1;
    memory[0x5080]=-1;
  }
  
  /**
   * Arms one timed command by copying the three bytes at ptrC into the first free slot (first byte
   * 0) of the 16 slots at 0x4C90. If all 16 are busy, ptrAHigh reaches 0 and nothing is copied. In
   * a slot, the first byte holds a rate class in bits 7-6 and a countdown in bits 5-0, the second
   * byte is the command number and the third its argument, as runCommands reads them.
   */
  private static void copyRun()
  {
    setPtrB(0x4C90);
    ptrAHigh=16;
    // ptrBLow grows by 3 with no carry; the 16 slots end at 0x4CC0, so the scan never leaves the
    // page.
    while((memory[getPtrB()]&0xFF)!=0)
    {
      ptrBLow+=3;
      if((--ptrAHigh&0xFF)==0) break;
    }
    if((ptrAHigh&0xFF)==0) return;
    ptrAHigh=3;
    do
    {
      memory[getPtrB()]=memory[getPtrC()];
      advancePtrC();
      ptrBLow++;
    }while((--ptrAHigh&0xFF)!=0);
  }
  
  /**
   * Appends the record (ptrAHigh, ptrALow) at the write pointer stored at 0x4C80. The ring is the
   * 64 bytes 0x4CC0-0x4CFF. After a write at 0x4CFE the low byte reaches 0, so the pointer
   * restarts at 0x4CC0. mainLoop reads from its own pointer at 0x4C82.
   */
  private static void pushRecord()
  {
    setPtrC(readWord(0x4C80));
    memory[getPtrC()]=(byte)ptrAHigh;
    ptrCLow++;
    memory[getPtrC()]=(byte)ptrALow;
    ptrCLow++;
    // ptrCLow may have reached 0x100 here, which the mask reads as 0.
    if((ptrCLow&0xFF)==0) ptrCLow=0xC0;
    writeWord(0x4C80,getPtrC());
  }
  
  /**
   * The per-frame body once mode is nonzero. It first copies the previous frame's sprite tables
   * out to the output area. It then advances the timer cascade, fires timed commands and runs the
   * current mode. Only after that does it recompute sprite coordinates and codes, so those values
   * are copied out on the next frame.
   */
  private static void updateSprites()
  {
    copyBytes(0x5050,0x4E8C,0x0010);
    // Each of the three output bytes takes one of two sources, chosen by whether 0x4ECC, 0x4EDC or
    // 0x4EEC is nonzero.
    memory[0x5045]=(byte)(memory[0x4ECC]!=0?memory[0x4ECF]&0xFF:memory[0x4E9F]&0xFF);
    memory[0x504A]=(byte)(memory[0x4EDC]!=0?memory[0x4EDF]&0xFF:memory[0x4EAF]&0xFF);
    memory[0x504F]=(byte)(memory[0x4EEC]!=0?memory[0x4EEF]&0xFF:memory[0x4EBF]&0xFF);
    // Works on a 28-byte copy at 0x4C22, so the live table at 0x4C02 keeps its unrotated codes.
    copyBytes(0x4C22,0x4C02,0x001C);
    // Rotates each code byte left by two, moving bits 7-6 into bits 1-0; 0xC1 becomes 0x07.
    memory[0x4C22]=(byte)((((memory[0x4C22]&0xFF)<<2)|((memory[0x4C22]&0xFF)>>6)));
    memory[0x4C24]=(byte)((((memory[0x4C24]&0xFF)<<2)|((memory[0x4C24]&0xFF)>>6)));
    memory[0x4C26]=(byte)((((memory[0x4C26]&0xFF)<<2)|((memory[0x4C26]&0xFF)>>6)));
    memory[0x4C28]=(byte)((((memory[0x4C28]&0xFF)<<2)|((memory[0x4C28]&0xFF)>>6)));
    memory[0x4C2A]=(byte)((((memory[0x4C2A]&0xFF)<<2)|((memory[0x4C2A]&0xFF)>>6)));
    memory[0x4C2C]=(byte)((((memory[0x4C2C]&0xFF)<<2)|((memory[0x4C2C]&0xFF)>>6)));
    // While 0x4DD1 is 1, the first phase of eatGhost, the entry of the slot named in 0x4DA4 trades
    // places with the entry at 0x4C24. Both its code pair and the coordinate pair 16 bytes on are
    // exchanged. 0x4DA4 holds the slot number plus one, so value 2 swaps the entry with itself.
    if((memory[0x4DD1]&0xFF)==1)
    {
      index=0x4C20+((memory[0x4DA4]&0xFF)*2&0xFF);
      swapBytes(0x4C24,index+0);
      swapBytes(0x4C25,index+1);
      swapBytes(0x4C34,index+16);
      swapBytes(0x4C35,index+17);
    }
    // While power mode (0x4DA6) is on, slot 0's entry is exchanged with the player's entry, the
    // copy of 0x4C0A.
    if(memory[0x4DA6]!=0)
    {
      swapBytes(0x4C22,0x4c2a);
      swapBytes(0x4c23,0x4c2b);
      swapBytes(0x4c32,0x4c3a);
      swapBytes(0x4c33,0x4c3b);
    }
    // After the swaps, the twelve code and colour bytes go to 0x4FF2 and the twelve coordinate
    // bytes to 0x5062.
    copyBytes(0x4FF2,0x4C22,0x000C);
    copyBytes(0x5062,0x4C32,0x000C);
    advanceAnimation();
    runCommands();
    runMode();
    // Screen and sprite work runs only outside mode 0. Mode 1 also clears the bitfields at 0x4EAC
    // and 0x4EBC on every frame.
    if(memory[0x4E00]!=0)
    {
      computeCorners();
      setGhostSprites2();
      checkStartButton();
      toggleBlink();
    }
    if((memory[0x4E00]&0xFF)==1)
    {
      memory[0x4EAC]=0;
      memory[0x4EBC]=0;
    }
  }
  
  /**
   * Steps a cascade of timers and leaves in 0x4C8A how far it got, which gates runCommands. 0x4C84
   * counts up and 0x4C85 counts down every frame. Then up to four counters from 0x4C86 tick, each
   * with two limit bytes from the table at 0x0219. When a counter's low nibble reaches the first
   * limit, its low nibble is cleared and its high nibble stepped. When that byte equals the second
   * limit, the counter is zeroed and the next counter ticks. 0x4C8A ends as 1 plus the number of
   * limits reached.
   */
  private static void advanceAnimation()
  {
    setPtrC(0x4C84);
    memory[getPtrC()]=(byte)(memory[getPtrC()]+1);
    advancePtrC();
    memory[getPtrC()]=(byte)(memory[getPtrC()]-1);
    advancePtrC();
    setPtrB(0x0219);
    setPtrA(0x0401);
    do
    {
      memory[getPtrC()]=(byte)(memory[getPtrC()]+1);
      accumulator=memory[getPtrC()]&0xFF;
      accumulator&=0xF;
      swapPtrs();
      if((accumulator&0xFF)!=(memory[getPtrC()]&0xFF)) break;
      ptrALow++;
      accumulator=memory[getPtrB()]&0xFF;
      accumulator+=0x10;
      accumulator&=0xF0;
      memory[getPtrB()]=(byte)accumulator;
      advancePtrC();
      if((accumulator&0xFF)!=(memory[getPtrC()]&0xFF)) break;
      ptrALow++;
      swapPtrs();
      memory[getPtrC()]=0;
      advancePtrC();
      advancePtrB();
    }while(((--ptrAHigh)&0xFF)!=0);
    memory[0x4C8A]=(byte)ptrALow;
    // Two byte sequences stepped as x*5+1 and x*13+1 with wrap at 256; the first goes from 0 to 1
    // and then to 6.
    memory[0x4C8B]=(byte)(memory[0x4C8B]*5+1);
    memory[0x4C8C]=(byte)(memory[0x4C8C]*13+1);
  }
  
  /**
   * Ticks the 16 timed-command slots. A slot counts down only when its rate class (bits 7-6) is
   * below 0x4C8A, so class 0 ticks every frame and class 3 only when three limits were reached.
   * When bits 5-0 reach 0 the slot is freed and its command runs, with ptrAHigh holding the
   * argument. Example: a slot armed with 0x45, 2, 0 counts down on five frames where 0x4C8A is at
   * least 2, then calls nextState.
   */
  private static void runCommands()
  {
    setPtrC(0x4C90);
    ptrALow=memory[0x4C8A]&0xFF;
    ptrAHigh=16;
    do
    {
      accumulator=memory[getPtrC()]&0xFF;
      if((accumulator&0xFF)!=0)
      {
        accumulator&=0xC0;accumulator>>=6;
        if((accumulator&0xFF)<(ptrALow&0xFF))
        {
          // The decrement acts on the whole byte; the test below looks only at bits 5-0.
          memory[getPtrC()]=(byte)(memory[getPtrC()]-1);
          accumulator=memory[getPtrC()]&0xFF;
          accumulator&=0x3F;
          if((accumulator&0xFF)==0)
          {
            memory[getPtrC()]=(byte)accumulator;
            // The handlers overwrite ptrA and ptrC, which hold this loop's remaining count and
            // slot address, so both are saved and restored around the call.
            final int savedA=getPtrA();
            final int savedC=getPtrC();
            ptrCLow++;
            accumulator=memory[getPtrC()]&0xFF;
            ptrCLow++;
            ptrAHigh=memory[getPtrC()]&0xFF;
            switch(accumulator)
            {
              case 0:nextGameStep();break;
              case 1:advanceStep();break;
              case 2:nextState();break;
              case 3:incPhase();break;
              case 4:clearFlags();break;
              case 5:showGhostScore();break;
              case 6:pushPair(0x1C,0x86);break;
              case 7:advanceState();break;
              case 8:advanceIntro();break;
              case 9:advanceEnd();break;
              default:break;
            }
            setPtrA(savedA);
            setPtrC(savedC);
          }
        }
      }
      // The low byte steps with no carry; 16 slots of 3 bytes stay inside the page.
      ptrCLow += 3;
    }while((--ptrAHigh&0xFF)!=0);
  }
  
  /**
   * Bit 5 of 0x5040 is active low, so a cleared bit is a press. A press sets 0x4E6E, and runPhase
   * sees it on its next call and moves to mode 2.
   */
  private static void checkStartButton()
  {
    if((memory[0x5040]&0x20)!=0) return;
    memory[0x4E6E]=1;
    titleTimer=0;
    startPressed=true;
    memory[0x4E69]=0;
  }
  
  /**
   * Counter 0x4DCE steps every frame. Outside mode 3, and while 0x4E03 is below 2, the three cells
   * at 0x43D8 always show their fixed codes. Otherwise bit 4 of the counter makes them alternate
   * between those codes and 0x40 every 16 frames.
   */
  private static void toggleBlink()
  {
    memory[0x4DCE]=(byte)(memory[0x4DCE]+1);
    if(memory[0x4E00]!=3 && (memory[0x4E03]&0xFF)<2 || ((memory[0x4DCE]&0xFF)&0x10)==0)
    {
      memory[0x43D8]=0x50;
      memory[0x43D9]=0x55;
      memory[0x43DA]=0x31;
    }else
    {
      fillBytes(0x43D8,0x40,0x0003);
    }
  }
  
  /**
   * From 0x4E06 step 5 onward, places points around the player point (x, y) at 0x4D08. Slot 1 goes
   * to (x-16, y), slot 2 to (x-16, y-8), slot 3 to (x, y+8) and the bonus point to (x, y-8).
   * Example: a player at (0x80, 0x40) puts slot 2 at (0x70, 0x38).
   */
  private static void computeCorners()
  {
    if((memory[0x4E06]&0xFF)<5) return;
    ptrCLow=memory[0x4D08]&0xFF;
    ptrCHigh=memory[0x4D09]&0xFF;
    ptrAHigh=8;
    ptrALow=16;
    int x=ptrCLow;
    memory[0x4D06]=(byte)x;
    memory[0x4DD2]=(byte)x;
    int left=x-ptrALow;
    memory[0x4D02]=(byte)left;
    memory[0x4D04]=(byte)left;
    int y=ptrCHigh+ptrAHigh;
    memory[0x4D03]=(byte)y;
    memory[0x4D07]=(byte)y;
    int bottom=y-ptrALow;
    memory[0x4D05]=(byte)bottom;
    memory[0x4DD3]=(byte)bottom;
  }
  
  /**
   * Mode 0 queues the startup drawing, mode 1 runs the sequence in runPhase, mode 2 prepares a
   * round in runAttract, and mode 3 runs the step machine in runGameState.
   */
  private static void runMode()
  {
    switch(memory[0x4E00]&0xFF)
    {
      case 0:initSprites();break;
      case 1:runPhase();break;
      case 2:runAttract();break;
      case 3:runGameState();break;
      default:break;
    }
  }
  
  private static void initSprites()
  {
    if((memory[0x4E01]&0xFF)==0)
    {
      pushPair(0x00,0x00);
      pushPair(0x06,0x00);
      pushPair(0x01,0x00);
      pushPair(0x14,0x00);
      pushPair(0x18,0x00);
      pushPair(0x04,0x00);
      pushPair(0x1E,0x00);
      pushPair(0x07,0x00);
      memory[0x4E01]=(byte)(memory[0x4E01]+1);
    }
  }
  
  /**
   * A nonzero 0x4E6E, set by checkStartButton, moves on to mode 2. Even steps below 30 draw, and
   * nextState then moves to the odd step after them. Odd steps have no case and wait for timed
   * command 2.
   */
  private static void runPhase()
  {
    if(memory[0x4E6E]!=0)
    {
      memory[0x4E04]=0;
      memory[0x4E02]=0;
      memory[0x4E00]=(byte)(memory[0x4E00]+1);
      return;
    }
    switch(memory[0x4E02]&0xFF)
    {
      case 0:pushPair(0x00,0x01);pushPair(0x01,0x00);pushPair(0x04,0x00);
        // 0x24 is step 36, which counts titleTimer down from 500 and reaches step 1 after 501
        // frames.
        pushPair(0x1E,0x00); titleTimer = 500; memory[0x4E02] = 0x24; break;
      case 2:
        setPtrC(0x4304);accumulator=1;drawFrame();
        ptrALow=12;drawMessage1();break;
      case 4:ptrALow=20;drawMessage2();break;
      case 6:ptrALow=13;drawMessage2();break;
      case 8:
        setPtrC(0x4307);accumulator=3;drawFrame();
        ptrALow=12;drawMessage1();break;
      case 10:ptrALow=22;drawMessage2();break;
      case 12:ptrALow=15;drawMessage2();break;
      case 14:
        setPtrC(0x430A);accumulator=5;drawFrame();
        ptrALow=12;drawMessage1();break;
      case 16:ptrALow=51;drawMessage2();break;
      case 18:ptrALow=47;drawMessage2();break;
      case 20:
        setPtrC(0x430D);accumulator=7;drawFrame();
        ptrALow=12;drawMessage1();break;
      case 22:ptrALow=53;drawMessage2();break;
      case 24:ptrALow=49+memory[0x4E75];drawMessage1();break;
      case 26:pushPair(0x1C,0x11);ptrALow=18;drawMessage1();break;
      case 28:ptrALow=19;drawMessage1();resetPlayer();
        memory[0x4E04]=(byte)(memory[0x4E04]-1);
        pushPair(0x11,0x00);pushPair(0x05,0x01);pushPair(0x10,0x14);
        pushPair(0x04,0x01);memory[0x4E14]=1;memory[0x4E70]=0;
        memory[0x4E15]=0;memory[0x4332]=20;resetGhostFlags2();break;
      case 30:setPtrC(0x4DA0);ptrAHigh=0x21;accumulator=memory[0x4D3A]&0xFF;checkMatch();break;
      case 31:setPtrC(0x4DA1);ptrAHigh=0x20;accumulator=memory[0x4D32]&0xFF;checkMatch();break;
      case 32:setPtrC(0x4DA2);ptrAHigh=0x22;accumulator=memory[0x4D32]&0xFF;checkMatch();break;
      case 33:setPtrC(0x4DA3);ptrAHigh=0x24;accumulator=memory[0x4D32]&0xFF;checkMatch();break;
      case 34:
        if(((memory[0x4DD0]&0xFF)+(memory[0x4DD1]&0xFF)&0xFF)==6)
        {
          nextState();
        }else
        {
          runUpdates();
        }break;
      case 35:runGameState();break;
      // The decrement runs on the same frame that sees zero, so titleTimer ends at -1 until
      // something resets it.
      case 36:if(titleTimer==0){
        ptrALow=12;memory[0x4E02]=0;drawMessage1();}titleTimer--;break;
      default: break;
    }
  }
  
  private static void resetGhostFlags2()
  {
    ptrAHigh=28;
    index=0x4040;
    do
    {
      memory[index+17]=-4;
      memory[index+19]=-4;
      index+=32;
    }while(--ptrAHigh!=0);
  }
  
  private static void checkMatch()
  {
    if((accumulator&0xFF)==(ptrAHigh&0xFF))
    {
      memory[getPtrC()]=1;
      nextState();
      return;
    }
    runUpdates();
  }
  
  private static void runUpdates()
  {
    updateAll();
    updateAll();
    toggleAnim();
    toggleFlash();
    updateSpriteColors();
    syncSprite();
    updateDir1();
    updateDir2();
    updateDir3();
    updateDir4();
  }
  
  private static void drawMessage1()
  {
    ptrAHigh=28;
    pushRecord();
    setPtrC(1419);
    copyRun();
    nextState();
  }
  
  private static void nextState()
  {
    memory[0x4E02]=(byte)(memory[0x4E02]+1);
  }
  
  private static void drawMessage2()
  {
    ptrALow+=memory[0x4E75];
    ptrAHigh=28;
    pushRecord();
    setPtrC(1438);
    copyRun();
    nextState();
  }
  
  private static void syncSprite()
  {
    if((memory[0x4DB5]&0xFF)==0) return;
    memory[0x4DB5]=0;
    memory[0x4D3C]=(byte)(memory[0x4D30]^2);
    readTableWord(13055,memory[0x4D3C]&0xFF);
    memory[0x4D26]=(byte)ptrCLow;
    memory[0x4D27]=(byte)ptrCHigh;
  }
  
  private static void drawFrame()
  {
    memory[getPtrC()]=-79;
    ptrCLow++;
    memory[getPtrC()]=-77;
    ptrCLow++;
    memory[getPtrC()]=-75;
    setPtrC(getPtrC()+30);
    memory[getPtrC()]=-80;
    ptrCLow++;
    memory[getPtrC()]=-78;
    ptrCLow++;
    memory[getPtrC()]=-76;
    setPtrC(getPtrC()+1024);
    memory[getPtrC()]=(byte)accumulator;
    ptrCLow--;
    memory[getPtrC()]=(byte)accumulator;
    ptrCLow--;
    memory[getPtrC()]=(byte)accumulator;
    setPtrC(getPtrC()-30);
    memory[getPtrC()]=(byte)accumulator;
    ptrCLow--;
    memory[getPtrC()]=(byte)accumulator;
    ptrCLow--;
    memory[getPtrC()]=(byte)accumulator;
  }
  
  private static void runAttract()
  {
    if((memory[0x4E03]&0xFF)==0)
    {
      beginAttract();
    }else if((memory[0x4E03]&0xFF)==1)
    {
      resetRound();
    }else if((memory[0x4E03]&0xFF)==2)
    {
      setupLevel();
    }else if((memory[0x4E03]&0xFF)==4)
    {
      finishLevel();
    }
  }
  
  private static void beginAttract()
  {
    pushPair(0x00,0x01); pushPair(0x01,0x00); pushPair(0x1E,0x00);
    memory[0x4E03]=(byte)(memory[0x4E03]+1);
    memory[0x4DD6]=1;
  }
  
  private static void resetRound()
  {
    playerBlocked=0;
    memory[0x4E70]=0;
    memory[0x4E6E]=0;
    memory[0x4E03]=(byte)(memory[0x4E03]+1);
    memory[0x4DD6]=0;
    memory[0x4ECC]=1;
    memory[0x4EDC]=1;
  }
  
  private static void setupLevel()
  {
    pushPair(0x00,0x01);pushPair(0x01,0x01);pushPair(0x02,0x00);pushPair(0x12,0x00);
    pushPair(0x03,0x00);pushPair(0x1C,0x03);pushPair(0x1C,0x06);pushPair(0x18,0x00);
    pushPair(0x1B,0x00);memory[0x4E13]=0;memory[0x4E14]=memory[0x4E6F];
    memory[0x4E15]=memory[0x4E6F];pushPair(0x1A,0x00);setPtrC(1696);copyRun();
    advanceStep();
  }
  
  private static void advanceStep()
  {
    memory[0x4E03]=(byte)(memory[0x4E03]+1);
  }
  
  private static void finishLevel()
  {
    memory[0x4E15]=(byte)(memory[0x4E15]-1);
    drawPattern();
    memory[0x4E03]=0;
    memory[0x4E02]=0;
    memory[0x4E04]=0;
    memory[0x4E00]=(byte)(memory[0x4E00]+1);
  }
  
  private static void runGameState()
  {
    switch(memory[0x4E04]&0xFF)
    {
      case 0:resetPlayer();break;
      case 1:showReadyText();break;
      case 3:playStep();break;
      case 4:startDying();break;
      case 6:waitForInput();break;
      case 8:resetAll();break;
      case 9:showGameOver();break;
      case 11:setStep3();break;
      case 12:finishMaze();break;
      case 14:flashMazeOn();break;
      case 16:flashMazeOff();break;
      case 18:flashMazeOn();break;
      case 20:flashMazeOff();break;
      case 22:flashMazeOn();break;
      case 24:flashMazeOff();break;
      case 26:flashMazeOn();break;
      case 28:flashMazeOff();break;
      case 30:showCredits();break;
      case 32:runIntermission();break;
      case 34:stepPattern();break;
      case 35:showGameOver();break;
      case 37:setStep3();break;
      default: break;
    }
  }
  
  private static void loadLevel()
  {
    int slot = ptrAHigh;
    if((slot&0xFF)==0)
    {
      ptrCLow=memory[0x4E0A]&0xFF;
      ptrCHigh=memory[0x4E0B]&0xFF;
      slot=memory[getPtrC()]&0xFF;
    }
    index=0x0796+((slot*6&0xFF));
    setPtrC(0x330F+((memory[index+0]&0xFF)*42&0xFF));
    loadPatterns();
    memory[0x4DB0]=memory[index+1];
    setPtrC(0x0843+((memory[index+2]&0xFF)*3&0xFF));
    loadReleaseCounts();
    baseIndex=0x084F+((memory[index+3]&0xFF)*2&0xFF);
    memory[0x4DBB]=memory[baseIndex+0];
    memory[0x4DBC]=memory[baseIndex+1];
    baseIndex=0x0861+((memory[index+4]&0xFF)*2&0xFF);
    memory[0x4DBD]=memory[baseIndex+0];
    memory[0x4DBE]=memory[baseIndex+1];
    baseIndex=0x0873+((memory[index+5]&0xFF)*2&0xFF);
    memory[0x4D95]=memory[baseIndex+0];memory[0x4D96]=memory[baseIndex+1];
    drawLevelIcons();
  }
  
  /**
   * Reads one 42-byte block: four words for paceWords 0-3, three words each copied to four sets
   * (4-6, 7-9, 10-12, 13-15), then 14 bytes to 0x4D86. Each word is two little-endian halves with
   * the first in bits 16-31, so bytes 01 02 03 04 give 0x02010403.
   */
  private static void loadPatterns()
  {
    int addr=getPtrC();
    for(int w=0;w<4;w++)
    {
      paceWords[w]=(memory[addr+2]&0xFF)+((memory[addr+3]&0xFF)<<8)+((memory[addr+0]&0xFF)<<16)+((memory[addr+1]&0xFF)<<24);
      addr+=4;
    }
    for(int w=0;w<3;w++)
    {
      paceWords[4+w]=(memory[addr+2]&0xFF)+((memory[addr+3]&0xFF)<<8)+((memory[addr+0]&0xFF)<<16)+((memory[addr+1]&0xFF)<<24);
      paceWords[7+w]=paceWords[4+w];
      paceWords[10+w]=paceWords[4+w];
      paceWords[13+w]=paceWords[4+w];
      addr+=4;
    }
    for(int w=0;w<14;w++)
    {
      memory[0x4D86+w]=memory[addr+w];
    }
  }
  
  private static void loadReleaseCounts()
  {
    copyBytes(0x4DB8,getPtrC(),0x0003);
  }
  
  private static void resetPlayer()
  {
    fillBytes(0x4E09,0x00,0x000B);
    memory[0x4E13]=0;
    fillDots();
    memory[0x4E0A]=memory[0x4E73];
    memory[0x4E0B]=memory[0x4E74];
    copyBytes(0x4E38,0x4E0A,0x002E);
    nextGameStep();
  }
  
  private static void nextGameStep()
  {
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
  }
  
  private static void showReadyText()
  {
    if((memory[0x4E00]&0xFF)==1)
    {
      memory[0x4E04]=9;
      return;
    }
    pushPair(0x11,0x00);pushPair(0x1C,0x83);pushPair(0x04,0x00);pushPair(0x05,0x00);
    pushPair(0x10,0x00);pushPair(0x1A,0x00);setPtrC(2232);copyRun();setPtrC(2236);
    copyRun();
    nextGameStep();
  }
  
  private static void playStep()
  {
    if((memory[0x4E0E]&0xFF)==0xF4)
    {
      memory[0x4E04]=12;
      return;
    }
    updateAll();
    updateAll();
    checkIdleRelease();
    moveGhosts();
    toggleAnim();
    updateGhostTimers();
    flashFrightened();
    updateSpriteColors();
    toggleFlash();
    setSpeed();
    checkFruit();
  }
  
  private static void startDying()
  {
    memory[0x4E12]=1;
    saveDots();
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
  }
  
  private static void waitForInput()
  {
    if(memory[0x4E14]!=0)
    {
      setStep9();
      return;
    }
    memory[0x4E6E]=0;
    pushPair(0x1C,0x05);
    setPtrC(2393);
    copyRun();
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
  }
  
  private static void setStep9()
  {
    memory[0x4E04]=9;
  }
  
  private static void resetAll()
  {
    memory[0x4E02]=0;
    memory[0x4E04]=0;
    memory[0x4E70]=0;
    memory[0x4E09]=0;
    memory[0x4E00]=1;
  }
  
  private static void showGameOver()
  {
    pushPair(0x00,0x01); pushPair(0x01,0x01); pushPair(0x02,0x00); pushPair(0x11,0x00);
    pushPair(0x13,0x00); pushPair(0x03,0x00); pushPair(0x04,0x00); pushPair(0x05,0x00);
    pushPair(0x10,0x00); pushPair(0x1A,0x00); pushPair(0x1C,0x06);
    playerBlocked=0;
    if(memory[0x4E00]!=3)
    {
      pushPair(0x1C,0x05); pushPair(0x1D,0x00);
    }
    setPtrC(2487); copyRun();
    if(memory[0x4E00]!=1)
    {
      setPtrC(2497); copyRun();
    }
    nextGameStep();
  }
  
  private static void setStep3()
  {
    memory[0x4E04]=3;
  }
  
  private static void finishMaze()
  {
    setPtrC(2521);
    copyRun();
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
    memory[0x4EAC]=0;
    memory[0x4EBC]=0;
  }
  
  private static void flashMazeOn()
  {
    ptrALow=2;
    flashMaze();
  }
  
  private static void flashMaze()
  {
    ptrAHigh=1;
    pushRecord();
    setPtrC(2544);
    copyRun();
    setPtrC(0);
    setPositions();
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
  }
  
  private static void flashMazeOff()
  {
    ptrALow=0;
    flashMaze();
  }
  
  private static void showCredits()
  {
    pushPair(0x00,0x01); pushPair(0x06,0x00); pushPair(0x11,0x00); pushPair(0x13,0x00);
    pushPair(0x04,0x01); pushPair(0x05,0x01); pushPair(0x10,0x13);
    setPtrC(2596);
    copyRun();
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
  }
  
  private static void runIntermission()
  {
    memory[0x4EAC]=0;
    memory[0x4EBC]=0;
    int step=memory[0x4E13]&0xFF;
    if(step>20) step=20;
    if(step==0)
    {
      advanceBy2();
    }else if(step==1)
    {
      runIntermission1();
    }else if(step==2)
    {
      advanceBy2();
    }else if(step==3)
    {
      advanceBy2();
    }else if(step==4)
    {
      runIntermission2();
    }else if(step==5)
    {
      advanceBy2();
    }else if(step==6)
    {
      advanceBy2();
    }else if(step==7)
    {
      advanceBy2();
    }else if(step==8)
    {
      runIntermission3();
    }else if(step==9)
    {
      advanceBy2();
    }else if(step==10)
    {
      advanceBy2();
    }else if(step==11)
    {
      advanceBy2();
    }else if(step==12)
    {
      runIntermission3();
    }else if(step==13)
    {
      advanceBy2();
    }else if(step==14)
    {
      advanceBy2();
    }else if(step==15)
    {
      advanceBy2();
    }else if(step==16)
    {
      runIntermission3();
    }else if(step==17)
    {
      advanceBy2();
    }else if(step==18)
    {
      advanceBy2();
    }else if(step==19)
    {
      advanceBy2();
    }else if(step==20)
    {
      advanceBy2();
    }
  }
  
  private static void advanceBy2()
  {
    memory[0x4E04]=(byte)(memory[0x4E04]+2);
    memory[0x4ECC]=0;
    memory[0x4EDC]=0;
  }
  
  private static void stepPattern()
  {
    memory[0x4ECC]=0;
    memory[0x4EDC]=0;
    fillBytes(0x4E0C,0,7);
    fillDots();
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
    memory[0x4E13]=(byte)(memory[0x4E13]+1);
    ptrCLow=memory[0x4E0A]&0xFF;
    ptrCHigh=memory[0x4E0B]&0xFF;
    if((memory[getPtrC()]&0xFF)!=20)
    {
      advancePtrC();
      memory[0x4E0A]=(byte)ptrCLow;
      memory[0x4E0B]=(byte)ptrCHigh;
    }
  }
  
  private static void flashFrightened()
  {
    if(memory[0x4DA4]!=0) return;
    if((memory[0x4DA4]&0xFF)==(memory[0x4DC8]&0xFF))
    {
      memory[0x4DC8]=14;
      ptrCLow=memory[0x4DCB]&0xFF;
      ptrCHigh=memory[0x4DCC]&0xFF;
      if(memory[0x4DA6]!=0 && getPtrC()<0x0100)
      {
        memory[0x4EAC]=(byte)(memory[0x4EAC]|0x80);
        if((memory[0x4C0B]&0xFF)==9)
        {
          memory[0x4EAC]=(byte)(memory[0x4EAC]&~0x80);
        }
        memory[0x4C0B]=9;
      }
      if(memory[0x4DA7]!=0)
      {
        ptrCLow=memory[0x4DCB]&0xFF;
        ptrCHigh=memory[0x4DCC]&0xFF;
        if(getPtrC()<0x0100)
        {
          if((memory[0x4C03]&0xFF)!=0x11)
          {
            memory[0x4C03]=0x11;
          }else
          {
            memory[0x4C03]=0x12;
          }
        }
      }else
      {
        memory[0x4C03]=0x01;
      }
      if(memory[0x4DA8]!=0)
      {
        ptrCLow=memory[0x4DCB]&0xFF;
        ptrCHigh=memory[0x4DCC]&0xFF;
        if(getPtrC()<0x0100)
        {
          if((memory[0x4C05]&0xFF)!=0x11)
          {
            memory[0x4C05]=0x11;
          }else
          {
            memory[0x4C05]=0x12;
          }
        }
      }else
      {
        memory[0x4C05]=0x03;
      }
      if(memory[0x4DA9]!=0)
      {
        ptrCLow=memory[0x4DCB]&0xFF;
        ptrCHigh=memory[0x4DCC]&0xFF;
        if(getPtrC()<0x0100)
        {
          if((memory[0x4C07]&0xFF)!=0x11)
          {
            memory[0x4C07]=0x11;
          }else
          {
            memory[0x4C07]=0x12;
          }
        }
      }else
      {
        memory[0x4C07]=0x05;
      }
      if(memory[0x4DAA]!=0)
      {
        ptrCLow=memory[0x4DCB]&0xFF;
        ptrCHigh=memory[0x4DCC]&0xFF;
        if(getPtrC()<0x0100)
        {
          if((memory[0x4C09]&0xFF)!=0x11)
          {
            memory[0x4C09]=0x11;
          }else
          {
            memory[0x4C09]=0x12;
          }
        }
      }else
      {
        memory[0x4C09]=0x07;
      }
    }
    memory[0x4DC8]=(byte)(memory[0x4DC8]-1);
  }
  
  private static void updateSpriteColors()
  {
    ptrAHigh=0x19;
    if((memory[0x4E02]&0xFF)==34)
    {
      ptrAHigh=0x00;
    }
    index=0x4C00;
    if(memory[0x4DAC]!=0)
    {
      memory[index+3]=(byte)ptrAHigh;
    }
    if(memory[0x4DAD]!=0)
    {
      memory[index+5]=(byte)ptrAHigh;
    }
    if(memory[0x4DAE]!=0)
    {
      memory[index+7]=(byte)ptrAHigh;
    }
    if(memory[0x4DAF]!=0)
    {
      memory[index+9]=(byte)ptrAHigh;
    }
  }
  
  private static void toggleFlash()
  {
    memory[0x4DCF]=(byte)(memory[0x4DCF]+1);
    if(memory[0x4DCF]!=0x0A) return;
    memory[0x4DCF]=0;
    if((memory[0x4E04]&0xFF)==3)
    {
      int color=0x10;
      if(color==(memory[0x4464]&0xFF)) color=0;
      memory[0x4464]=(byte)color;memory[0x4478]=(byte)color;
      memory[0x4784]=(byte)color;memory[0x4798]=(byte)color;
      return;
    }
    int color=0x10;
    if(color==(memory[0x4732]&0xFF)) color=0;
    memory[0x4732]=(byte)color;memory[0x4678]=(byte)color;
  }
  
  private static void moveGhosts()
  {
    if(memory[0x4DA4]!=0) return;
    memory[0x4D94]=(byte)((memory[0x4D94]&0xFF)<<1|(memory[0x4D94]&0xFF)>>7);
    if((memory[0x4D94]&0xFF&0x01)==0) return;
    if((memory[0x4DA0]&0xFF)==0)
    {
      index=0x3305;
      baseIndex=0x4D00;
      addOffsets();
      memory[0x4D00]=(byte)ptrCLow;
      memory[0x4D01]=(byte)ptrCHigh;
      memory[0x4D28]=3;
      memory[0x4D2C]=3;
      if((memory[0x4D00]&0xFF)==100)
      {
        memory[0x4D0A]=44;
        memory[0x4D0B]=46;
        memory[0x4D14]=0;
        memory[0x4D15]=1;
        memory[0x4D1E]=0;
        memory[0x4D1F]=1;
        memory[0x4D28]=2;
        memory[0x4D2C]=2;
        memory[0x4DA0]=1;
      }
    }
    if(memory[0x4DA1]!=0x01)
    {
      if((memory[0x4DA1]&0xFF)==0)
      {
        accumulator=memory[0x4D02]&0xFF;
        if((accumulator&0xFF)==120)
        {
          updateDir2Helper();
        }
        if((accumulator&0xFF)==128)
        {
          updateDir2Helper();
        }
        memory[0x4D29]=memory[0x4D2D];
        index=0x4D20;
        baseIndex=0x4D02;
        addOffsets();
        memory[0x4D02]=(byte)ptrCLow;
        memory[0x4D03]=(byte)ptrCHigh;
      }else
      {
        index=0x3305;
        baseIndex=0x4D02;
        addOffsets();
        memory[0x4D02]=(byte)ptrCLow;
        memory[0x4D03]=(byte)ptrCHigh;
        memory[0x4D2D]=3;
        memory[0x4D29]=3;
        if((memory[0x4D02]&0xFF)==100)
        {
          memory[0x4D0C]=44;
          memory[0x4D0D]=46;
          memory[0x4D16]=0;
          memory[0x4D17]=1;
          memory[0x4D20]=0;
          memory[0x4D21]=1;
          memory[0x4D29]=2;
          memory[0x4D2D]=2;
          memory[0x4DA1]=1;
        }
      }
    }
    if(memory[0x4DA2]!=0x01)
    {
      if((memory[0x4DA2]&0xFF)==0)
      {
        accumulator=memory[0x4D04]&0xFF;
        if((accumulator&0xFF)==120)
        {
          updateDir3Helper();
        }
        if((accumulator&0xFF)==128)
        {
          updateDir3Helper();
        }
        memory[0x4D2A]=memory[0x4D2E];
        index=0x4D22;
        baseIndex=0x4D04;
        addOffsets();
        memory[0x4D04]=(byte)ptrCLow;
        memory[0x4D05]=(byte)ptrCHigh;
      }else if((memory[0x4DA2]&0xFF)==3)
      {
        index=0x32FF;
        baseIndex=0x4D04;
        addOffsets();
        memory[0x4D04]=(byte)ptrCLow;
        memory[0x4D05]=(byte)ptrCHigh;
        memory[0x4D2A]=0;
        memory[0x4D2E]=0;
        if((memory[0x4D05]&0xFF)==128)
        {
          memory[0x4DA2]=2;
        }
      }else
      {
        index=0x3305;
        baseIndex=0x4D04;
        addOffsets();
        memory[0x4D04]=(byte)ptrCLow;
        memory[0x4D05]=(byte)ptrCHigh;
        memory[0x4D2A]=3;
        memory[0x4D2E]=3;
        if((memory[0x4D04]&0xFF)==100)
        {
          memory[0x4D0E]=44;
          memory[0x4D0F]=46;
          memory[0x4D18]=0;
          memory[0x4D19]=1;
          memory[0x4D22]=0;
          memory[0x4D23]=1;
          memory[0x4D2A]=2;
          memory[0x4D2E]=2;
          memory[0x4DA2]=1;
        }
      }
    }
    if(memory[0x4DA3]!=0x01)
    {
      if((memory[0x4DA3]&0xFF)==0)
      {
        accumulator=memory[0x4D06]&0xFF;
        if((accumulator&0xFF)==120)
        {
          updateDir4Helper();
        }
        if((accumulator&0xFF)==128)
        {
          updateDir4Helper();
        }
        memory[0x4D2B]=memory[0x4D2F];
        index=0x4D24;
        baseIndex=0x4D06;
        addOffsets();
        memory[0x4D06]=(byte)ptrCLow;
        memory[0x4D07]=(byte)ptrCHigh;
      }else if((memory[0x4DA3]&0xFF)==3)
      {
        index=0x3303;
        baseIndex=0x4D06;
        addOffsets();
        memory[0x4D06]=(byte)ptrCLow;
        memory[0x4D07]=(byte)ptrCHigh;
        memory[0x4D2B]=2;
        memory[0x4D2F]=2;
        if((memory[0x4D07]&0xFF)==128)
        {
          memory[0x4DA3]=2;
        }
      }else
      {
        index=0x3305;
        baseIndex=0x4D06;
        addOffsets();
        memory[0x4D06]=(byte)ptrCLow;
        memory[0x4D07]=(byte)ptrCHigh;
        memory[0x4D2B]=3;
        memory[0x4D2F]=3;
        if((memory[0x4D06]&0xFF)==100)
        {
          memory[0x4D10]=44;
          memory[0x4D11]=46;
          memory[0x4D1A]=0;
          memory[0x4D1B]=1;
          memory[0x4D24]=0;
          memory[0x4D25]=1;
          memory[0x4D2B]=2;
          memory[0x4D2F]=2;
          memory[0x4DA3]=1;
        }
      }
    }
  }
  
  private static void toggleAnim()
  {
    memory[0x4DC4]=(byte)(memory[0x4DC4]+1);
    if(memory[0x4DC4]!=8) return;
    memory[0x4DC4]=0;
    memory[0x4DC0]=(byte)(memory[0x4DC0]^1);
  }
  
  private static void updateGhostTimers()
  {
    if(memory[0x4DA6]!=0) return;
    if((memory[0x4DC1]&0xFF)==7) return;
    ptrCLow=memory[0x4DC2]&0xFF;
    ptrCHigh=memory[0x4DC3]&0xFF;
    advancePtrC();
    memory[0x4DC2]=(byte)ptrCLow;
    memory[0x4DC3]=(byte)ptrCHigh;
    accumulator=(memory[0x4DC1]&0xFF)*2;
    index=0x4D86+(accumulator&0xFF);
    ptrBLow=memory[index+0]&0xFF;
    ptrBHigh=memory[index+1]&0xFF;
    if(getPtrC()!=getPtrB()) return;
    memory[0x4DC1]=(byte)(memory[0x4DC1]+1);
    memory[0x4DB1]=1;
    memory[0x4DB2]=1;
    memory[0x4DB3]=1;
    memory[0x4DB4]=1;
  }
  
  private static void setSpeed()
  {
    if(memory[0x4DA5]!=0)
    {
      memory[0x4EAC]=0;
      return;
    }
    if((memory[0x4E0E]&0xFF)>=228)
    {
      memory[0x4EAC]=(byte)(memory[0x4EAC]&0xE0|0x10);
    }else if((memory[0x4E0E]&0xFF)>=212)
    {
      memory[0x4EAC]=(byte)(memory[0x4EAC]&0xE0|0x08);
    }else if((memory[0x4E0E]&0xFF)>=180)
    {
      memory[0x4EAC]=(byte)(memory[0x4EAC]&0xE0|0x04);
    }else if((memory[0x4E0E]&0xFF)>=116)
    {
      memory[0x4EAC]=(byte)(memory[0x4EAC]&0xE0|0x02);
    }else
    {
      memory[0x4EAC]=(byte)(memory[0x4EAC]&0xE0|0x01);
    }
  }
  
  private static void checkFruit()
  {
    if(memory[0x4DA5]!=0) return;
    if(memory[0x4DD4]!=0) return;
    if(memory[0x4E0E]!=0x46)
    {
      if((memory[0x4E0E]&0xFF)!=0xAA) return;
      if(memory[0x4E0D]!=0) return;
      memory[0x4E0D]=(byte)(memory[0x4E0D]+1);
    }else
    {
      if(memory[0x4E0C]!=0) return;
      memory[0x4E0C]=(byte)(memory[0x4E0C]+1);
    }
    memory[0x4DD2]=(byte)0x94;
    memory[0x4DD3]=(byte)0x80;
    int base=0x0EFD;
    int level=memory[0x4E13]&0xFF;
    if(level>=20) level=20;
    int ptr=base+level*3;
    memory[0x4C0C]=memory[ptr];
    ptr++;
    memory[0x4C0D]=memory[ptr];
    ptr++;
    memory[0x4DD4]=memory[ptr];
    setPtrC(3833);
    copyRun();
  }
  
  public static void update()
  {
    if((mode&0xFF)!=0)
    {
      updateSprites();
    }else
    {
      startMode();
    }
  }
  
  private static void clearFlags()
  {
    memory[0x4DD4]=0;
    clearHomeFlags();
  }
  
  private static void clearHomeFlags()
  {
    memory[0x4DD2]=0;
    memory[0x4DD3]=0;
  }
  
  private static void showGhostScore()
  {
    pushPair(0x1C,0x9B);
    if((memory[0x4E00]&0xFF)==1) return;
    pushPair(0x1C,0xA2);
  }
  
  private static void updateAll()
  {
    runDeathAnim();
    if(memory[0x4DA5]!=0) return;
    tickTimers();
    updateGhostState1();
    updateGhostState2();
    updateGhostState3();
    updateGhostState4();
    if(memory[0x4DA4]!=0)
    {
      eatGhost();
      return;
    }
    findActiveGhost();
    checkGhostDistance();
    if(memory[0x4DA4]!=0) return;
    moveAll();
    updateGhostsA();
    updateGhostsB();
    updateGhostsC();
    updateGhostsD();
    if(memory[0x4E04]!=0x03) return;
    endPowerMode();
    checkRelease1();
    checkRelease2();
    checkRelease3();
  }
  
  private static void tickTimers()
  {
    int timer=memory[0x4DAB]&0xFF;
    if(timer==0) return;
    if(--timer==0)
    {
      memory[0x4DAB]=0;memory[0x4DAC]=1;
      return;
    }
    if(--timer==0)
    {
      memory[0x4DAB]=0;memory[0x4DAD]=1;
      return;
    }
    if(--timer==0)
    {
      memory[0x4DAB]=0;memory[0x4DAE]=1;
      return;
    }
    memory[0x4DAF]=(byte)timer;timer--;memory[0x4DAB]=(byte)timer;
  }
  
  private static void updateGhostState1()
  {
    if((memory[0x4DAC]&0xFF)==1)
    {
      chooseDirection();
      ptrCLow=memory[0x4D00]&0xFF;
      ptrCHigh=memory[0x4D01]&0xFF;
      if(getPtrC()!=0x8064) return;
      memory[0x4DAC]=(byte)(memory[0x4DAC]+1);
    }else if((memory[0x4DAC]&0xFF)==2)
    {
      index=0x3301;
      baseIndex=0x4D00;
      addOffsets();
      memory[0x4D00]=(byte)ptrCLow;
      memory[0x4D01]=(byte)ptrCHigh;
      memory[0x4D28]=1;
      memory[0x4D2C]=1;
      if((memory[0x4D00]&0xFF)!=128) return;
      memory[0x4D0A]=47;
      memory[0x4D0B]=46;
      memory[0x4D31]=47;
      memory[0x4D32]=46;
      memory[0x4DA0]=0;
      memory[0x4DAC]=0;
      memory[0x4DA7]=0;
      clearPendingFlags();
    }
  }
  
  private static void updateGhostState2()
  {
    if((memory[0x4DAD]&0xFF)==1)
    {
      chooseDirectionB();
      ptrCLow=memory[0x4D02]&0xFF;
      ptrCHigh=memory[0x4D03]&0xFF;
      if(getPtrC()!=0x8064) return;
      memory[0x4DAD]=(byte)(memory[0x4DAD]+1);
    }else if((memory[0x4DAD]&0xFF)==2)
    {
      index=0x3301;
      baseIndex=0x4D02;
      addOffsets();
      memory[0x4D02]=(byte)ptrCLow;
      memory[0x4D03]=(byte)ptrCHigh;
      memory[0x4D29]=1;
      memory[0x4D2D]=1;
      if((memory[0x4D02]&0xFF)!=128) return;
      memory[0x4D0C]=47;
      memory[0x4D0D]=46;
      memory[0x4D33]=47;
      memory[0x4D34]=46;
      memory[0x4DA1]=0;
      memory[0x4DAD]=0;
      memory[0x4DA8]=0;
      clearPendingFlags();
    }
  }
  
  private static void updateGhostState3()
  {
    if((memory[0x4DAE]&0xFF)==1)
    {
      chooseDirectionC();
      ptrCLow=memory[0x4D04]&0xFF;
      ptrCHigh=memory[0x4D05]&0xFF;
      if(getPtrC()!=0x8064) return;
      memory[0x4DAE]=(byte)(memory[0x4DAE]+1);
    }else if((memory[0x4DAE]&0xFF)==2)
    {
      index=0x3301;
      baseIndex=0x4D04;
      addOffsets();
      memory[0x4D04]=(byte)ptrCLow;
      memory[0x4D05]=(byte)ptrCHigh;
      memory[0x4D2A]=1;
      memory[0x4D2E]=1;
      if((memory[0x4D04]&0xFF)!=128) return;
      memory[0x4DAE]=(byte)(memory[0x4DAE]+1);
    }else if((memory[0x4DAE]&0xFF)==3)
    {
      index=0x3303;
      baseIndex=0x4D04;
      addOffsets();
      memory[0x4D04]=(byte)ptrCLow;
      memory[0x4D05]=(byte)ptrCHigh;
      memory[0x4D2A]=2;
      memory[0x4D2E]=2;
      if((memory[0x4D05]&0xFF)!=0x90) return;
      memory[0x4D0E]=47;
      memory[0x4D0F]=48;
      memory[0x4D35]=47;
      memory[0x4D36]=48;
      memory[0x4D2A]=1;
      memory[0x4D2E]=1;
      memory[0x4DA2]=0;
      memory[0x4DAE]=0;
      memory[0x4DA9]=0;
      clearPendingFlags();
    }
  }
  
  private static void updateGhostState4()
  {
    if((memory[0x4DAF]&0xFF)==1)
    {
      chooseDirectionD();
      ptrCLow=memory[0x4D06]&0xFF;
      ptrCHigh=memory[0x4D07]&0xFF;
      if(getPtrC()!=0x8064) return;
      memory[0x4DAF]=(byte)(memory[0x4DAF]+1);
    }else if((memory[0x4DAF]&0xFF)==2)
    {
      index=0x3301;
      baseIndex=0x4D06;
      addOffsets();
      memory[0x4D06]=(byte)ptrCLow;
      memory[0x4D07]=(byte)ptrCHigh;
      memory[0x4D2B]=1;
      memory[0x4D2F]=1;
      if((memory[0x4D06]&0xFF)!=128) return;
      memory[0x4DAF]=(byte)(memory[0x4DAF]+1);
    }else if((memory[0x4DAF]&0xFF)==3)
    {
      index=0x32FF;
      baseIndex=0x4D06;
      addOffsets();
      memory[0x4D06]=(byte)ptrCLow;
      memory[0x4D07]=(byte)ptrCHigh;
      memory[0x4D2B]=0;
      memory[0x4D2F]=0;
      if(memory[0x4D07]!=0x70) return;
      memory[0x4D10]=47;
      memory[0x4D11]=44;
      memory[0x4D37]=47;
      memory[0x4D38]=44;
      memory[0x4D2B]=1;
      memory[0x4D2F]=1;
      memory[0x4DA3]=0;
      memory[0x4DAF]=0;
      memory[0x4DAA]=0;
      clearPendingFlags();
    }
  }
  
  private static void clearPendingFlags()
  {
    if(((memory[0x4DAC]&0xFF)|(memory[0x4DAD]&0xFF)|
      (memory[0x4DAE]&0xFF)|(memory[0x4DAF]&0xFF))!=0) return;
    memory[0x4EAC]=(byte)(memory[0x4EAC]&~0x40);
  }
  
  private static void eatGhost()
  {
    if((memory[0x4DD1]&0xFF)==0 || (memory[0x4DD1]&0xFF)==2)
    {
      accumulator=(memory[0x4DA4]&0xFF)*2;
      setPtrC(0x4C00+(accumulator&0xFF));
      if(memory[0x4DD1]!=0)
      {
        finishEat();
        return;
      }
      ptrAHigh=(memory[0x4DD0]&0xFF)+39;
      memory[getPtrC()]=(byte)ptrAHigh;
      advancePtrC();
      memory[getPtrC()]=24;
      memory[0x4C0B]=0;
      setPtrC(0x126F);
      copyRun();
      incPhase();
    }
  }
  
  private static void incPhase()
  {
    memory[0x4DD1]=(byte)(memory[0x4DD1]+1);
  }
  
  private static void finishEat()
  {
    memory[getPtrC()]=32;
    memory[0x4C0B]=9;
    memory[0x4DAB]=memory[0x4DA4];
    memory[0x4DA4]=0;
    memory[0x4DD1]=0;
    memory[0x4EAC]=(byte)(memory[0x4EAC]|0x40);
  }
  
  private static void runDeathAnim()
  {
    switch(memory[0x4DA5]&0xFF)
    {
      case 1:animateDeath();break;
      case 2:animateDeath();break;
      case 3:animateDeath();break;
      case 4:animateDeath();break;
      case 5:deathFrame0();break;
      case 6:deathFrame1();break;
      case 7:deathFrame2();break;
      case 8:deathFrame3();break;
      case 9:deathFrame4();break;
      case 10:deathFrame5();break;
      case 11:deathFrame6();break;
      case 12:deathFrame7();break;
      case 13:deathFrame8();break;
      case 14:deathFrame9();break;
      case 15:deathFrame10();break;
      case 16:checkLevelEnd();break;
      default: break;
    }
  }
  
  private static void animateDeath()
  {
    ptrCLow=memory[0x4DC5]&0xFF;
    ptrCHigh=memory[0x4DC6]&0xFF;
    advancePtrC();
    memory[0x4DC5]=(byte)ptrCLow;
    memory[0x4DC6]=(byte)ptrCHigh;
    if(getPtrC()!=0x0078) return;
    memory[0x4DA5]=5;
  }
  
  private static void deathFrame0()
  {
    setPtrC(0x0000);
    setPositions();
    accumulator=0x34;
    setPtrB(0x00B4);
    showDeathFrame();
  }
  
  private static void showDeathFrame()
  {
    ptrALow=accumulator;
    memory[0x4C0A]=(byte)ptrALow;
    ptrCLow=memory[0x4DC5]&0xFF;
    ptrCHigh=memory[0x4DC6]&0xFF;
    advancePtrC();
    memory[0x4DC5]=(byte)ptrCLow;
    memory[0x4DC6]=(byte)ptrCHigh;
    if(getPtrC()!=getPtrB()) return;
    memory[0x4DA5]=(byte)(memory[0x4DA5]+1);
  }
  
  private static void deathFrame1()
  {
    if((memory[0x4EBC]&0x10)==0) playEffect(4);
    memory[0x4EBC]=(byte)(memory[0x4EBC]|0x10);
    accumulator=0x35;
    setPtrB(0x00C3);
    showDeathFrame();
  }
  
  private static void deathFrame2()
  {
    accumulator=0x36;
    setPtrB(0x00D2);
    showDeathFrame();
  }
  
  private static void deathFrame3()
  {
    accumulator=0x37;
    setPtrB(0x00E1);
    showDeathFrame();
  }
  
  private static void deathFrame4()
  {
    accumulator=0x38;
    setPtrB(0x00F0);
    showDeathFrame();
  }
  
  private static void deathFrame5()
  {
    accumulator=0x39;
    setPtrB(0x00FF);
    showDeathFrame();
  }
  
  private static void deathFrame6()
  {
    accumulator=0x3A;
    setPtrB(0x010E);
    showDeathFrame();
  }
  
  private static void deathFrame7()
  {
    accumulator=0x3B;
    setPtrB(0x011D);
    showDeathFrame();
  }
  
  private static void deathFrame8()
  {
    accumulator=0x3C;
    setPtrB(0x012C);
    showDeathFrame();
  }
  
  private static void deathFrame9()
  {
    accumulator=0x3D;
    setPtrB(0x013B);
    showDeathFrame();
  }
  
  private static void deathFrame10()
  {
    memory[0x4EBC]=0x20;
    accumulator=0x3E;
    setPtrB(0x0159);
    showDeathFrame();
  }
  
  private static void checkLevelEnd()
  {
    memory[0x4C0A]=0x3F;
    ptrCLow=memory[0x4DC5]&0xFF;
    ptrCHigh=memory[0x4DC6]&0xFF;
    advancePtrC();
    memory[0x4DC5]=(byte)ptrCLow;
    memory[0x4DC6]=(byte)ptrCHigh;
    if(getPtrC()!=0x01B8) return;
    memory[0x4E14]=(byte)(memory[0x4E14]-1);
    memory[0x4E15]=(byte)(memory[0x4E15]-1);
    resetPosition();
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
  }
  
  private static void endPowerMode()
  {
    if((memory[0x4DA6]&0xFF)==0) return;
    if(((memory[0x4DA7]&0xFF)|(memory[0x4DA8]&0xFF)|(memory[0x4DA9]&0xFF)|(memory[0x4DAA]&0xFF))!=0)
    {
      ptrCLow=memory[0x4DCB]&0xFF;
      ptrCHigh=memory[0x4DCC]&0xFF;
      setPtrC(getPtrC()-1);
      memory[0x4DCB]=(byte)ptrCLow;
      memory[0x4DCC]=(byte)ptrCHigh;
      if(getPtrC()!=0) return;
    }
    memory[0x4C0B]=9;
    if((memory[0x4DAC]&0xFF)==0)
    {
      memory[0x4DA7]=0;
    }
    if((memory[0x4DAD]&0xFF)==0)
    {
      memory[0x4DA8]=0;
    }
    if((memory[0x4DAE]&0xFF)==0)
    {
      memory[0x4DA9]=0;
    }
    if((memory[0x4DAF]&0xFF)==0)
    {
      memory[0x4DAA]=0;
    }
    memory[0x4DCB]=0;
    memory[0x4DCC]=0;
    memory[0x4DA6]=0;
    memory[0x4DC8]=0;
    memory[0x4DD0]=0;
    memory[0x4EAC]=(byte)(memory[0x4EAC]&~0xA0);
  }
  
  private static void checkIdleRelease()
  {
    if((memory[0x4E0E]&0xFF)!=(memory[0x4D9E]&0xFF))
    {
      memory[0x4D97]=0;memory[0x4D98]=0;
      return;
    }
    ptrCLow=memory[0x4D97]&0xFF;
    ptrCHigh=memory[0x4D98]&0xFF;
    advancePtrC();
    memory[0x4D97]=(byte)ptrCLow;
    memory[0x4D98]=(byte)ptrCHigh;
    ptrBLow=memory[0x4D95]&0xFF;
    ptrBHigh=memory[0x4D96]&0xFF;
    if(getPtrC()!=getPtrB()) return;
    memory[0x4D97]=0;
    memory[0x4D98]=0;
    if((memory[0x4DA1]&0xFF)==0)
    {
      releaseGhost1();
      return;
    }
    if((memory[0x4DA2]&0xFF)==0)
    {
      releaseGhost2();
      return;
    }
    if((memory[0x4DA3]&0xFF)==0)
    {
      releaseGhost3();
    }
  }
  
  private static void setGhostSprites2()
  {
    ptrAHigh=0x00;
    ptrBLow=0x09;
    ptrALow=0x07;
    ptrBHigh=0x06;
    index=0x4C00;
    memory[index+19]=(byte)(~(memory[0x4D00]&0xFF)+ptrBLow);
    memory[index+18]=(byte)((memory[0x4D01]&0xFF)+ptrBHigh);
    memory[index+21]=(byte)(~(memory[0x4D02]&0xFF)+ptrBLow);
    memory[index+20]=(byte)((memory[0x4D03]&0xFF)+ptrBHigh);
    memory[index+23]=(byte)(~(memory[0x4D04]&0xFF)+ptrBLow);
    memory[index+22]=(byte)((memory[0x4D05]&0xFF)+ptrALow);
    memory[index+25]=(byte)(~(memory[0x4D06]&0xFF)+ptrBLow);
    memory[index+24]=(byte)((memory[0x4D07]&0xFF)+ptrALow);
    memory[index+27]=(byte)(~(memory[0x4D08]&0xFF)+ptrBLow);
    memory[index+26]=(byte)((memory[0x4D09]&0xFF)+ptrALow);
    memory[index+29]=(byte)(~(memory[0x4DD2]&0xFF)+ptrBLow);
    memory[index+28]=(byte)((memory[0x4DD3]&0xFF)+ptrALow);
    chooseSprite();
  }
  
  private static void chooseSprite()
  {
    if(memory[0x4DA5]!=0)
    {
      setGhostSprites();
      return;
    }
    if(memory[0x4DA4]!=0)
    {
      drawGhostsFinal();
      return;
    }
    switch(memory[0x4D30]&0xFF)
    {
      case 0:setDirectionSprite1();break;
      case 1:setDirectionSprite2();break;
      case 2:setDirectionSprite3();break;
      case 3:setDirectionSprite4();break;
      default: break;
    }
    if((ptrAHigh&0xFF)==0)
    {
      setGhostSprites();
      return;
    }
    ptrALow=0xC0;
    accumulator=memory[0x4C0A]&0xFF;
    ptrBHigh=accumulator;
    if((accumulator&ptrALow&0xFF)==0)
    {
      accumulator=ptrBHigh|ptrALow;
      storeN();
      return;
    }
    accumulator=memory[0x4D30]&0xFF;
    if((accumulator&0xFF)==2)
    {
      if((ptrBHigh&0x80)==0)
      {
        setGhostSprites();
        return;
      }
      accumulator=ptrBHigh ^ ptrALow;
      storeN();
      return;
    }
    if((accumulator&0xFF)!=3)
    {
      setGhostSprites();
      return;
    }
    if((ptrBHigh&0x40)==0)
    {
      setGhostSprites();
      return;
    }
    accumulator=ptrBHigh ^ ptrALow;
    storeN();
  }
  
  private static void storeN()
  {
    memory[0x4C0A]=(byte)accumulator;
    setGhostSprites();
  }
  
  private static void setGhostSprites()
  {
    ptrBHigh=memory[0x4DC0]&0xFF;
    accumulator=0x1C+ptrBHigh;
    memory[index+2]=(byte)accumulator;
    memory[index+4]=(byte)accumulator;
    memory[index+6]=(byte)accumulator;
    memory[index+8]=(byte)accumulator;
    ptrALow=0x20;
    if(memory[0x4DAC]!=0 || (memory[0x4DA7]&0xFF)==0)
    {
      memory[index+2]=(byte)((memory[0x4D2C]&0xFF)*2+ptrBHigh+ptrALow);
    }
    if(memory[0x4DAD]!=0 || (memory[0x4DA8]&0xFF)==0)
    {
      memory[index+4]=(byte)((memory[0x4D2D]&0xFF)*2+ptrBHigh+ptrALow);
    }
    if(memory[0x4DAE]!=0 || (memory[0x4DA9]&0xFF)==0)
    {
      memory[index+6]=(byte)((memory[0x4D2E]&0xFF)*2+ptrBHigh+ptrALow);
    }
    if(memory[0x4DAF]!=0 || (memory[0x4DAA]&0xFF)==0)
    {
      memory[index+8]=(byte)((memory[0x4D2F]&0xFF)*2+ptrBHigh+ptrALow);
    }
    drawGhostsFinal();
  }
  
  private static void drawGhostsFinal()
  {
    adjustColors();
    adjustSpriteColor();
    adjustSpriteColor2();
    if((ptrAHigh&0xFF)==0) return;
    ptrALow=0xC0;
    memory[0x4C02]=(byte)(memory[0x4C02]|ptrALow);
    memory[0x4C04]=(byte)(memory[0x4C04]|ptrALow);
    memory[0x4C06]=(byte)(memory[0x4C06]|ptrALow);
    memory[0x4C08]=(byte)(memory[0x4C08]|ptrALow);
    memory[0x4C0C]=(byte)(memory[0x4C0C]|ptrALow);
  }
  
  private static void adjustColors()
  {
    if((memory[0x4E06]&0xFF)<5) return;
    int speed=(memory[0x4D09]&0xFF)>>1&0x0F;
    if(speed>=12)
    {
      ptrBHigh=24;
    }else if(speed>=8)
    {
      ptrBHigh=20;
    }else if(speed>=4)
    {
      ptrBHigh=16;
    }else
    {
      ptrBHigh=20;
    }
    memory[index+4]=(byte)ptrBHigh;
    ptrBHigh++;
    memory[index+6]=(byte)ptrBHigh;
    ptrBHigh++;
    memory[index+8]=(byte)ptrBHigh;
    ptrBHigh++;
    memory[index+12]=(byte)ptrBHigh;
    memory[index+10]=0x3F;
    ptrBHigh=22;
    memory[index+5]=(byte)ptrBHigh;
    memory[index+7]=(byte)ptrBHigh;
    memory[index+9]=(byte)ptrBHigh;
    memory[index+13]=(byte)ptrBHigh;
  }
  
  private static void adjustSpriteColor()
  {
    if((memory[0x4E07]&0xFF)==0) return;
    if((memory[0x4D3A]&0xFF)==0x3D)
    {
      memory[index+11]=0;
    }
    if((memory[0x4E07]&0xFF)<10) return;
    memory[index+2]=0x32;
    memory[index+3]=0x1D;
    if((memory[0x4E07]&0xFF)<12) return;
    memory[index+2]=0x33;
  }
  
  private static void adjustSpriteColor2()
  {
    if((memory[0x4E08]&0xFF)==0) return;
    if((memory[0x4D3A]&0xFF)==0x3D)
    {
      memory[index+11]=0;
    }
    if((memory[0x4E08]&0xFF)<1) return;
    memory[index+2]=(byte)(memory[0x4DC0]+8);
    if((memory[0x4E08]&0xFF)<3) return;
    int offset=((memory[0x4D01]&0xFF&8)>>3)+10;
    memory[index+12]=(byte)offset;
    offset+=2;
    memory[index+2]=(byte)offset;
    memory[index+13]=0x1E;
  }
  
  /**
   * The frame comes from bits 1-3 of the coordinate, and with 0x4E0E at 0xF4 the last code is
   * used. playerBlocked, set by moveAll when blocked at a cell centre, replaces 0x30 with 0x2E.
   */
  private static void setDirectionSprite1()
  {
    int phase=(memory[0x4D09]&0xFF)>>1&7;
    if(phase<6 && (memory[0x4E0E]&0xFF)!=0xF4)
    {
      if(phase>=4)
      {
        memory[index+10]=0x2E;
      }else if(phase>=2)
      {
        memory[index+10]=0x2C;
      }else
      {
        memory[index+10]=0x2E;
      }
    }else
    {
      memory[index+10]=0x30;
    }
    if(playerBlocked!=0 && (memory[index+10]&0xFF)==0x30)
    {
      memory[index+10]=0x2E;
    }
  }
  
  private static void setDirectionSprite2()
  {
    int phase=(memory[0x4D08]&0xFF)>>1&7;
    if((memory[0x4E0E]&0xFF)==0xF4)
    {
      memory[index+10]=0x30;
    }else if(phase>=6)
    {
      memory[index+10]=0x2F;
    }else if(phase>=4)
    {
      memory[index+10]=0x2D;
    }else if(phase>=2)
    {
      memory[index+10]=0x2F;
    }else
    {
      memory[index+10]=0x30;
    }
    if(playerBlocked!=0 && (memory[index+10]&0xFF)==0x30)
    {
      memory[index+10]=0x2F;
    }
  }
  
  private static void setDirectionSprite3()
  {
    int phase=(memory[0x4D09]&0xFF)>>1&7;
    if((memory[0x4E0E]&0xFF)==0xF4)
    {
      memory[index+10]=(byte)0xB0;
    }else if(phase>=6)
    {
      memory[index+10]=(byte)0xAE;
    }else if(phase>=4)
    {
      memory[index+10]=(byte)0xAC;
    }else if(phase>=2)
    {
      memory[index+10]=(byte)0xAE;
    }else
    {
      memory[index+10]=(byte)0xB0;
    }
    if(playerBlocked!=0 && (memory[index+10]&0xFF)==0xB0)
    {
      memory[index+10]=(byte)0xAE;
    }
  }
  
  private static void setDirectionSprite4()
  {
    int phase=(memory[0x4D08]&0xFF)>>1&7;
    if(phase<6 && (memory[0x4E0E]&0xFF)!=0xF4)
    {
      if(phase>=4)
      {
        memory[index+10]=0x6F;
      }else if(phase>=2)
      {
        memory[index+10]=0x6D;
      }else
      {
        memory[index+10]=0x6F;
      }
    }else
    {
      memory[index+10]=0x70;
    }
    if(playerBlocked!=0 && (memory[index+10]&0xFF)==0x70)
    {
      memory[index+10]=0x6F;
    }
  }
  
  private static void findActiveGhost()
  {
    ptrAHigh=0x04;
    ptrBLow=memory[0x4D39]&0xFF;
    ptrBHigh=memory[0x4D3A]&0xFF;
    if((memory[0x4DAF]&0xFF)==0)
    {
      ptrCLow=memory[0x4D37]&0xFF;
      ptrCHigh=memory[0x4D38]&0xFF;
      if(getPtrC()==getPtrB())
      {
        setActiveGhost();
        return;
      }
    }
    ptrAHigh--;
    if((memory[0x4DAE]&0xFF)==0)
    {
      ptrCLow=memory[0x4D35]&0xFF;
      ptrCHigh=memory[0x4D36]&0xFF;
      if(getPtrC()==getPtrB())
      {
        setActiveGhost();
        return;
      }
    }
    ptrAHigh--;
    if((memory[0x4DAD]&0xFF)==0)
    {
      ptrCLow=memory[0x4D33]&0xFF;
      ptrCHigh=memory[0x4D34]&0xFF;
      if(getPtrC()==getPtrB())
      {
        setActiveGhost();
        return;
      }
    }
    ptrAHigh--;
    if((memory[0x4DAC]&0xFF)==0)
    {
      ptrCLow=memory[0x4D31]&0xFF;
      ptrCHigh=memory[0x4D32]&0xFF;
      if(getPtrC()==getPtrB())
      {
        setActiveGhost();
        return;
      }
    }
    ptrAHigh--;
    setActiveGhost();
  }
  
  private static void setActiveGhost()
  {
    memory[0x4DA4]=(byte)ptrAHigh;
    memory[0x4DA5]=(byte)ptrAHigh;
    if((ptrAHigh&0xFF)==0) return;
    if((memory[0x4DA6+(ptrAHigh&0xFF)]&0xFF)==0) return;
    memory[0x4DA5]=0;
    memory[0x4DD0]=(byte)(memory[0x4DD0]+1);
    ptrAHigh=memory[0x4DD0]&0xFF;
    ptrAHigh++;
    drawScore();
    playEffect(3);
    memory[0x4EBC]=(byte)(memory[0x4EBC]|0x08);
  }
  
  private static void checkGhostDistance()
  {
    if(memory[0x4DA4]!=0) return;
    if((memory[0x4DA6]&0xFF)==0) return;
    ptrALow=0x04;
    ptrAHigh=0x04;
    index=0x4D08;
    if(memory[0x4DAF]!=0)
    {
      checkGhostDistance2();
      return;
    }
    if(((memory[0x4D06]&0xFF)-(memory[index+0]&0xFF)&0xFF)>=ptrALow)
    {
      checkGhostDistance2();
      return;
    }
    if(((memory[0x4D07]&0xFF)-(memory[index+1]&0xFF)&0xFF)<ptrALow)
    {
      setActiveGhost();
      return;
    }
    checkGhostDistance2();
  }
  
  private static void checkGhostDistance2()
  {
    ptrAHigh--;
    if(memory[0x4DAE]!=0)
    {
      checkGhostDistance3();
      return;
    }
    if(((memory[0x4D04]&0xFF)-(memory[index+0]&0xFF)&0xFF)>=ptrALow)
    {
      checkGhostDistance3();
      return;
    }
    if(((memory[0x4D05]&0xFF)-(memory[index+1]&0xFF)&0xFF)<ptrALow)
    {
      setActiveGhost();
      return;
    }
    checkGhostDistance3();
  }
  
  private static void checkGhostDistance3()
  {
    ptrAHigh--;
    if(memory[0x4DAD]!=0)
    {
      checkGhostDistance4();
      return;
    }
    if(((memory[0x4D02]&0xFF)-(memory[index+0]&0xFF)&0xFF)>=ptrALow)
    {
      checkGhostDistance4();
      return;
    }
    if(((memory[0x4D03]&0xFF)-(memory[index+1]&0xFF)&0xFF)<ptrALow)
    {
      setActiveGhost();
      return;
    }
    checkGhostDistance4();
  }
  
  private static void checkGhostDistance4()
  {
    ptrAHigh--;
    if(memory[0x4DAC]!=0)
    {
      checkGhostDistance5();
      return;
    }
    if(((memory[0x4D00]&0xFF)-(memory[index+0]&0xFF)&0xFF)>=ptrALow)
    {
      checkGhostDistance5();
      return;
    }
    if(((memory[0x4D01]&0xFF)-(memory[index+1]&0xFF)&0xFF)<ptrALow)
    {
      setActiveGhost();
      return;
    }
    checkGhostDistance5();
  }
  
  private static void checkGhostDistance5()
  {
    ptrAHigh--;
    setActiveGhost();
  }
  
  // Player movement, as a loop over its steps: counter holds the step to run next.
  private static void moveAll()
  {
    int counter=0x1806;
    while(true)
    {
      switch(counter)
      {
        case 0x1806:
        {
          if((memory[0x4D9D]&0xFF)!=0xFF)
          {
            memory[0x4D9D]=(byte)(memory[0x4D9D]-1);
            return;
          }
          // paceWords 1 sets the pace while 0x4DA6 is set, paceWords 0 otherwise.
          if(memory[0x4DA6]!=0)
          {
            if((paceWords[1]&0x80000000)==0)
            {
              paceWords[1]=paceWords[1]*2;
              return;
            }
            paceWords[1]=paceWords[1]*2+1;
          }else
          {
            if((paceWords[0]&0x80000000)==0)
            {
              paceWords[0]=paceWords[0]*2;
              return;
            }
            paceWords[0]=paceWords[0]*2+1;
          }
          memory[0x4D9E]=memory[0x4E0E];
          ptrALow=0x00;
          if((memory[0x4D3A]&0xFF)>=0x21 && (memory[0x4D3A]&0xFF)<0x3B)
          {
            counter=0x18AB;
            continue;
          }
          memory[0x4DBF]=1;
          if((memory[0x4E00]&0xFF)==1)
          {
            counter=0x1A19;
            continue;
          }
          if((memory[0x4E04]&0xFF)>=0x10)
          {
            counter=0x1A19;
            continue;
          }
          int flags=memory[0x5000]&0xFF;
          if((flags&0x02)==0)
          {
            memory[0x4D30]=2;
            memory[0x4D1C]=memory[0x3303];
            memory[0x4D1D]=memory[0x3304];
            counter=0x1950;
            continue;
          }
          if((flags&0x04)!=0)
          {
            counter=0x1950;
            continue;
          }
          memory[0x4D30]=0;
          memory[0x4D1C]=memory[0x32FF];
          memory[0x4D1D]=memory[0x3300];
          counter=0x1950;
          continue;
        }
        case 0x18AB:
        {
          if((memory[0x4E00]&0xFF)==1)
          {
            counter=0x1A19;
            continue;
          }
          if((memory[0x4E04]&0xFF)>=0x10)
          {
            counter=0x1A19;
            continue;
          }
          int flags=memory[0x5000]&0xFF;
          if((flags&0x02)==0)
          {
            memory[0x4D3C]=2;
            memory[0x4D26]=memory[0x3303];
            memory[0x4D27]=memory[0x3304];
            ptrAHigh=0x00;
          }else if((flags&0x04)==0)
          {
            memory[0x4D3C]=0;
            memory[0x4D26]=memory[0x32FF];
            memory[0x4D27]=memory[0x3300];
            ptrAHigh=0x00;
          }else if((flags&0x01)==0)
          {
            memory[0x4D3C]=3;
            memory[0x4D26]=memory[0x3305];
            memory[0x4D27]=memory[0x3306];
            ptrAHigh=0x00;
          }else if((flags&0x08)==0)
          {
            memory[0x4D3C]=1;
            memory[0x4D26]=memory[0x3301];
            memory[0x4D27]=memory[0x3302];
            ptrAHigh=0x00;
          }else
          {
            memory[0x4D26]=memory[0x4D1C];
            memory[0x4D27]=memory[0x4D1D];
            ptrAHigh=0x01;
          }
          index=0x4D26;baseIndex=0x4D39;
          loadTile();
          playerBlocked=0;
          // A tile with both top bits set (0xC0) blocks. When blocked, playerBlocked is set and the
          // move ends if the coordinate tested (0x4D09 for an even direction, 0x4D08 for an odd
          // one) is at a cell centre, value mod 8 equal to 4.
          if((accumulator&0xC0)!=0xC0)
          {
            counter=0x1940;
            continue;
          }
          ptrAHigh--;
          if((ptrAHigh&0xFF)!=0)
          {
            counter=0x1916;
            continue;
          }
          if((memory[0x4D30]&0xFF&1)==0)
          {
            if((memory[0x4D09]&0xFF&7)==4)
            {
              playerBlocked=1;
              return;
            }
            counter=0x1940;
            continue;
          }
          if((memory[0x4D08]&0xFF&7)==4)
          {
            playerBlocked=1;
            return;
          }
          counter=0x1940;
          continue;
        }
        case 0x1916:
          index=0x4D1C;
          loadTile();
          if((accumulator&0xC0)!=0xC0)
          {
            counter=0x1950;
            continue;
          }
          if((memory[0x4D30]&0xFF&1)==0)
          {
            if((memory[0x4D09]&0xFF&7)==4)
            {
              playerBlocked=1;
              return;
            }
            counter=0x1950;
            continue;
          }
          if((memory[0x4D08]&0xFF&7)==4)
          {
            playerBlocked=1;
            return;
          }
          counter=0x1950;
          continue;
        case 0x1940:
          memory[0x4D1C]=memory[0x4D26];
          memory[0x4D1D]=memory[0x4D27];
          ptrAHigh--;
          if((ptrAHigh&0xFF)==0)
          {
            counter=0x1950;
            continue;
          }
          memory[0x4D30]=memory[0x4D3C];
          // falls through
        case 0x1950:
          index=0x4D1C;
          baseIndex=0x4D08;
          addOffsets();
          if((memory[0x4D30]&0xFF&1)==0)
          {
            if((ptrCLow&7)==4) {counter=0x1985;continue;}
            if((ptrCLow&7)>=4)
            {
              ptrCLow--;
              counter=0x1985;continue;
            }
            ptrCLow++;
            counter=0x1985;continue;
          }
          if((ptrCHigh&7)==4) {counter=0x1985;continue;}
          if((ptrCHigh&7)>=4)
          {
            ptrCHigh--;
            counter=0x1985;continue;
          }
          ptrCHigh++;
          break;
        case 0x1985:
          break;
        case 0x1A19:
          chooseTurn();
          counter=0x1985;
          continue;
        default:
          continue;
      }
      memory[0x4D08]=(byte)ptrCLow;
      memory[0x4D09]=(byte)ptrCHigh;
      ptrCLow=((ptrCLow&0xFF)>>3)+0x20;
      ptrCHigh=((ptrCHigh&0xFF)>>3)+0x1E;
      memory[0x4D39]=(byte)ptrCLow;
      memory[0x4D3A]=(byte)ptrCHigh;
      index=0x4DBF;
      int pending=memory[index]&0xFF;
      memory[index]=0;
      if(pending!=0) return;
      if((memory[0x4DD2]&0xFF)!=0)
      {
        int bonusType=memory[0x4DD4]&0xFF;
        if(bonusType!=0)
        {
          ptrCLow=memory[0x4D08]&0xFF;
          ptrCHigh=memory[0x4D09]&0xFF;
          if(getPtrC()==0x8094)
          {
            ptrAHigh=0x19;
            ptrALow=bonusType;
            pushRecord();
            ptrALow=0x15+bonusType;
            ptrAHigh=0x1C;
            pushRecord();
            clearHomeFlags();
            setPtrC(6597);
            copyRun();
            playEffect(5);
            memory[0x4EBC]=(byte)(memory[0x4EBC]|0x04);
          }
        }
      }
      memory[0x4D9D]=(byte)0xFF;
      ptrCLow=memory[0x4D39]&0xFF;
      ptrCHigh=memory[0x4D3A]&0xFF;
      setPtrFromTile();
      int tile=memory[getPtrC()]&0xFF;
      if(tile!=0x10 && tile!=0x14) return;
      index=0x4E0E;
      memory[index]=(byte)(memory[index]+1);
      // Tile 0x10 gives level 0, meaning score entry 0 and a pause of 1. Tile 0x14 gives level 2,
      // meaning score entry 1 and a pause of 6. advanceState2 takes that 6 as the trigger for
      // startPowerMode.
      int level=(tile&0x0F)>>1;
      memory[getPtrC()]=0x40;
      ptrAHigh=0x19;
      ptrALow=level>>1;
      pushRecord();
      level++;
      if(level!=1) level*=2;
      memory[0x4D9D]=(byte)level;
      countReleaseDot();
      advanceState2();
      if((memory[0x4E0E]&0xFF&1)==0)
      {
        playEffect(2);
        memory[0x4EBC]=(byte)((memory[0x4EBC]&0xFF|0x01)&~0x02);
        return;
      }
      playEffect(1);
      memory[0x4EBC]=(byte)((memory[0x4EBC]&0xFF&~0x01)|0x02);
      return;
    }
  }
  
  private static void chooseTurn()
  {
    if(memory[0x4D1C]!=0)
    {
      if((memory[0x4D08]&0xFF&7)==4)
      {
        turnLeft();
        return;
      }
      moveDirect();
      return;
    }
    if((memory[0x4D09]&0xFF&7)!=4)
    {
      moveDirect();
      return;
    }
    turnLeft();
  }
  
  private static void turnLeft()
  {
    accumulator=5;
    setTileFlag();
    if((statusFlags&1)==0)
    {
      pushPair(23,0);
    }
    index=0x4D26;baseIndex=0x4D12;
    addOffsets();
    memory[0x4D12]=(byte)ptrCLow;
    memory[0x4D13]=(byte)ptrCHigh;
    memory[0x4D1C]=memory[0x4D26];
    memory[0x4D1D]=memory[0x4D27];
    memory[0x4D30]=memory[0x4D3C];
    moveDirect();
  }
  
  private static void moveDirect()
  {
    index=0x4D1C;
    baseIndex=0x4D08;
    addOffsets();
  }
  
  private static void advanceState2()
  {
    if(memory[0x4D9D]!=6) return;
    startPowerMode();
  }
  
  private static void startPowerMode()
  {
    memory[0x4DCB]=memory[0x4DBD];
    memory[0x4DCC]=memory[0x4DBE];
    memory[0x4DA6]=1;
    memory[0x4DA7]=1;
    memory[0x4DA8]=1;
    memory[0x4DA9]=1;
    memory[0x4DAA]=1;
    memory[0x4DB1]=1;
    memory[0x4DB2]=1;
    memory[0x4DB3]=1;
    memory[0x4DB4]=1;
    memory[0x4DB5]=1;
    memory[0x4DC8]=0;
    memory[0x4DD0]=0;
    memory[0x4C02]=0x1C;
    memory[0x4C04]=0x1C;
    memory[0x4C06]=0x1C;
    memory[0x4C08]=0x1C;
    memory[0x4C03]=0x11;
    memory[0x4C05]=0x11;
    memory[0x4C07]=0x11;
    memory[0x4C09]=0x11;
    memory[0x4EAC]=(byte)((memory[0x4EAC]&0xFF|0x20)&~0x80);
  }
  
  private static void countReleaseDot()
  {
    if(memory[0x4E12]!=0)
    {
      memory[0x4D9F]=(byte)(memory[0x4D9F]+1);
      return;
    }
    if(memory[0x4DA3]!=0) return;
    if(memory[0x4DA2]!=0)
    {
      memory[0x4E11]=(byte)(memory[0x4E11]+1);
      return;
    }
    if(memory[0x4DA1]!=0)
    {
      memory[0x4E10]=(byte)(memory[0x4E10]+1);
      return;
    }
    memory[0x4E0F]=(byte)(memory[0x4E0F]+1);
  }
  
  /**
   * paceWords 6 paces the slot on a 0x1B tile (0x4D99), 5 while 0x4DA7 is set, 2 after the 0x4DB7
   * flag, 3 after 0x4DB6, and 4 otherwise. The first matching condition wins.
   */
  private static void updateGhostsA()
  {
    if((memory[0x4DA0]&0xFF)==0) return;
    if(memory[0x4DAC]!=0) return;
    checkSpeedUp();
    ptrCLow=memory[0x4D31]&0xFF;
    ptrCHigh=memory[0x4D32]&0xFF;
    setPtrA(0x4D99);
    setArrayFlag();
    if(memory[0x4D99]!=0)
    {
      if((paceWords[6]&0x80000000)==0)
      {
        paceWords[6]=paceWords[6]*2;
        return;
      }
      paceWords[6]=paceWords[6]*2+1;
    }else
    {
      if(memory[0x4DA7]!=0)
      {
        if((paceWords[5]&0x80000000)==0)
        {
          paceWords[5]=paceWords[5]*2;
          return;
        }
        paceWords[5]=paceWords[5]*2+1;
      }else
      {
        if(memory[0x4DB7]!=0)
        {
          if((paceWords[2]&0x80000000)==0)
          {
            paceWords[2]=paceWords[2]*2;
            return;
          }
          paceWords[2]=paceWords[2]*2+1;
        }else
        {
          if(memory[0x4DB6]!=0)
          {
            if((paceWords[3]&0x80000000)==0)
            {
              paceWords[3]=paceWords[3]*2;
              return;
            }
            paceWords[3]=paceWords[3]*2+1;
          }else
          {
            if((paceWords[4]&0x80000000)==0)
            {
              paceWords[4]=paceWords[4]*2;
              return;
            }
            paceWords[4]=paceWords[4]*2+1;
          }
        }
      }
    }
    chooseDirection();
  }
  
  private static void chooseDirection()
  {
    if(memory[0x4D14]!=0)
    {
      if((memory[0x4D00]&0xFF&7)==4)
      {
        turnA();
        return;
      }
      moveA();
      return;
    }
    if((memory[0x4D01]&0xFF&7)!=4)
    {
      moveA();
      return;
    }
    turnA();
  }
  
  private static void turnA()
  {
    accumulator=1;
    setTileFlag();
    if((statusFlags&1)==0)
    {
      if(memory[0x4DA7]!=0)
      {
        pushPair(12,0);
      }else
      {
        ptrCLow=memory[0x4D0A]&0xFF;
        ptrCHigh=memory[0x4D0B]&0xFF;
        setPtrFromTileLayer2();
        if((memory[getPtrC()]&0xFF)!=0x1A)
        {
          pushPair(8,0);
        }
      }
    }
    updateDir1();
    index=0x4D1E;
    baseIndex=0x4D0A;
    addOffsets();
    memory[0x4D0A]=(byte)ptrCLow;
    memory[0x4D0B]=(byte)ptrCHigh;
    memory[0x4D14]=memory[0x4D1E];
    memory[0x4D15]=memory[0x4D1F];
    memory[0x4D28]=memory[0x4D2C];
    moveA();
  }
  
  private static void moveA()
  {
    index=0x4D14;
    baseIndex=0x4D00;
    addOffsets();
    memory[0x4D00]=(byte)ptrCLow;
    memory[0x4D01]=(byte)ptrCHigh;
    ptrCLow=((ptrCLow&0xFF)>>3)+0x20;
    ptrCHigh=((ptrCHigh&0xFF)>>3)+0x1E;
    memory[0x4D31]=(byte)ptrCLow;
    memory[0x4D32]=(byte)ptrCHigh;
  }
  
  private static void updateGhostsB()
  {
    if(memory[0x4DA1]!=0x01) return;
    if(memory[0x4DAD]!=0) return;
    ptrCLow=memory[0x4D33]&0xFF;
    ptrCHigh=memory[0x4D34]&0xFF;
    setPtrA(0x4D9A);
    setArrayFlag();
    if(memory[0x4D9A]!=0)
    {
      if((paceWords[9]&0x80000000)==0)
      {
        paceWords[9]=paceWords[9]*2;
        return;
      }
      paceWords[9]=paceWords[9]*2+1;
    }else
    {
      if(memory[0x4DA8]!=0)
      {
        if((paceWords[8]&0x80000000)==0)
        {
          paceWords[8]=paceWords[8]*2;
          return;
        }
        paceWords[8]=paceWords[8]*2+1;
      }else
      {
        if((paceWords[7]&0x80000000)==0)
        {
          paceWords[7]=paceWords[7]*2;
          return;
        }
        paceWords[7]=paceWords[7]*2+1;
      }
    }
    chooseDirectionB();
  }
  
  private static void chooseDirectionB()
  {
    if(memory[0x4D16]!=0)
    {
      if((memory[0x4D02]&0xFF&7)==4)
      {
        turnB();
        return;
      }
      moveB();
      return;
    }
    if((memory[0x4D03]&0xFF&7)!=4)
    {
      moveB();
      return;
    }
    turnB();
  }
  
  private static void turnB()
  {
    accumulator=2;
    setTileFlag();
    if((statusFlags&1)==0)
    {
      if(memory[0x4DA8]!=0)
      {
        pushPair(13,0);
      }else
      {
        ptrCLow=memory[0x4D0C]&0xFF;
        ptrCHigh=memory[0x4D0D]&0xFF;
        setPtrFromTileLayer2();
        if((memory[getPtrC()]&0xFF)!=0x1A)
        {
          pushPair(9,0);
        }
      }
    }
    updateDir2();
    index=0x4D20;
    baseIndex=0x4D0C;
    addOffsets();
    memory[0x4D0C]=(byte)ptrCLow;
    memory[0x4D0D]=(byte)ptrCHigh;
    memory[0x4D16]=memory[0x4D20];
    memory[0x4D17]=memory[0x4D21];
    memory[0x4D29]=memory[0x4D2D];
    moveB();
  }
  
  private static void moveB()
  {
    index=0x4D16;
    baseIndex=0x4D02;
    addOffsets();
    memory[0x4D02]=(byte)ptrCLow;
    memory[0x4D03]=(byte)ptrCHigh;
    ptrCLow=((ptrCLow&0xFF)>>3)+0x20;
    ptrCHigh=((ptrCHigh&0xFF)>>3)+0x1E;
    memory[0x4D33]=(byte)ptrCLow;
    memory[0x4D34]=(byte)ptrCHigh;
  }
  
  private static void updateGhostsC()
  {
    if(memory[0x4DA2]!=0x01) return;
    if(memory[0x4DAE]!=0) return;
    ptrCLow=memory[0x4D35]&0xFF;
    ptrCHigh=memory[0x4D36]&0xFF;
    setPtrA(0x4D9B);
    setArrayFlag();
    if(memory[0x4D9B]!=0)
    {
      if((paceWords[12]&0x80000000)==0)
      {
        paceWords[12]=paceWords[12]*2;
        return;
      }
      paceWords[12]=paceWords[12]*2+1;
    }else
    {
      if(memory[0x4DA9]!=0)
      {
        if((paceWords[11]&0x80000000)==0)
        {
          paceWords[11]=paceWords[11]*2;
          return;
        }
        paceWords[11]=paceWords[11]*2+1;
      }else
      {
        if((paceWords[10]&0x80000000)==0)
        {
          paceWords[10]=paceWords[10]*2;
          return;
        }
        paceWords[10]=paceWords[10]*2+1;
      }
    }
    chooseDirectionC();
  }
  
  private static void chooseDirectionC()
  {
    if(memory[0x4D18]!=0)
    {
      if((memory[0x4D04]&0xFF&7)==4)
      {
        turnC();
        return;
      }
      moveC();
      return;
    }
    if((memory[0x4D05]&0xFF&7)!=4)
    {
      moveC();
      return;
    }
    turnC();
  }
  
  private static void turnC()
  {
    accumulator=3;
    setTileFlag();
    if((statusFlags&1)==0)
    {
      if(memory[0x4DA9]!=0)
      {
        pushPair(14,0);
      }else
      {
        ptrCLow=memory[0x4D0E]&0xFF;
        ptrCHigh=memory[0x4D0F]&0xFF;
        setPtrFromTileLayer2();
        if((memory[getPtrC()]&0xFF)!=0x1A)
        {
          pushPair(10,0);
        }
      }
    }
    updateDir3();
    index=0x4D22;
    baseIndex=0x4D0E;
    addOffsets();
    memory[0x4D0E]=(byte)ptrCLow;
    memory[0x4D0F]=(byte)ptrCHigh;
    memory[0x4D18]=memory[0x4D22];
    memory[0x4D19]=memory[0x4D23];
    memory[0x4D2A]=memory[0x4D2E];
    moveC();
  }
  
  private static void moveC()
  {
    index=0x4D18;
    baseIndex=0x4D04;
    addOffsets();
    memory[0x4D04]=(byte)ptrCLow;
    memory[0x4D05]=(byte)ptrCHigh;
    ptrCLow=((ptrCLow&0xFF)>>3)+0x20;
    ptrCHigh=((ptrCHigh&0xFF)>>3)+0x1E;
    memory[0x4D35]=(byte)ptrCLow;
    memory[0x4D36]=(byte)ptrCHigh;
  }
  
  private static void updateGhostsD()
  {
    if(memory[0x4DA3]!=0x01) return;
    if(memory[0x4DAF]!=0) return;
    ptrCLow=memory[0x4D37]&0xFF;
    ptrCHigh=memory[0x4D38]&0xFF;
    setPtrA(0x4D9C);
    setArrayFlag();
    if(memory[0x4D9C]!=0)
    {
      if((paceWords[15]&0x80000000)==0)
      {
        paceWords[15]=paceWords[15]*2;
        return;
      }
      paceWords[15]=paceWords[15]*2+1;
    }else
    {
      if(memory[0x4DAA]!=0)
      {
        if((paceWords[14]&0x80000000)==0)
        {
          paceWords[14]=paceWords[14]*2;
          return;
        }
        paceWords[14]=paceWords[14]*2+1;
      }else
      {
        if((paceWords[13]&0x80000000)==0)
        {
          paceWords[13]=paceWords[13]*2;
          return;
        }
        paceWords[13]=paceWords[13]*2+1;
      }
    }
    chooseDirectionD();
  }
  
  private static void chooseDirectionD()
  {
    if(memory[0x4D1A]!=0)
    {
      if((memory[0x4D06]&0xFF&7)==4)
      {
        turnD();
        return;
      }
      moveD();
      return;
    }
    if((memory[0x4D07]&0xFF&7)!=4)
    {
      moveD();
      return;
    }
    turnD();
  }
  
  private static void turnD()
  {
    accumulator=4;
    setTileFlag();
    if((statusFlags&1)==0)
    {
      if(memory[0x4DAA]!=0)
      {
        pushPair(15,0);
      }else
      {
        ptrCLow=memory[0x4D10]&0xFF;
        ptrCHigh=memory[0x4D11]&0xFF;
        setPtrFromTileLayer2();
        if((memory[getPtrC()]&0xFF)!=0x1A)
        {
          pushPair(11,0);
        }
      }
    }
    updateDir4();
    index=0x4D24;
    baseIndex=0x4D10;
    addOffsets();
    memory[0x4D10]=(byte)ptrCLow;
    memory[0x4D11]=(byte)ptrCHigh;
    memory[0x4D1A]=memory[0x4D24];
    memory[0x4D1B]=memory[0x4D25];
    memory[0x4D2B]=memory[0x4D2F];
    moveD();
  }
  
  private static void moveD()
  {
    index=0x4D1A;
    baseIndex=0x4D06;
    addOffsets();
    memory[0x4D06]=(byte)ptrCLow;
    memory[0x4D07]=(byte)ptrCHigh;
    ptrCLow=((ptrCLow&0xFF)>>3)+0x20;
    ptrCHigh=((ptrCHigh&0xFF)>>3)+0x1E;
    memory[0x4D37]=(byte)ptrCLow;
    memory[0x4D38]=(byte)ptrCHigh;
  }
  
  private static void setTileFlag()
  {
    accumulator*=2;
    int tileAddr=0x4D09+(accumulator&0xFF);
    if((memory[tileAddr]&0xFF)==0x1D)
    {
      memory[tileAddr]=0x3D;
    }else if((memory[tileAddr]&0xFF)==0x3E)
    {
      memory[tileAddr]=0x1E;
    }else if((memory[tileAddr]&0xFF)>=0x21 && (memory[tileAddr]&0xFF)<0x3B)
    {
      statusFlags&=~0x01;
      return;
    }
    statusFlags|=0x01;
  }
  
  /**
   * Makes the reverse of the current direction (d xor 2) the pending one, and during phase 34
   * applies it at once. ptrAHigh still holds the direction readTableWord was given.
   */
  private static void updateDir1()
  {
    if((memory[0x4DB1]&0xFF)==0) return;
    memory[0x4DB1]=0;
    memory[0x4D2C]=(byte)(memory[0x4D28]^2);
    readTableWord(13055,memory[0x4D2C]&0xFF);
    memory[0x4D1E]=(byte)ptrCLow;
    memory[0x4D1F]=(byte)ptrCHigh;
    if(memory[0x4E02]!=34) return;
    memory[0x4D14]=(byte)ptrCLow;
    memory[0x4D15]=(byte)ptrCHigh;
    memory[0x4D28]=(byte)ptrAHigh;
  }
  
  private static void updateDir2()
  {
    if((memory[0x4DB2]&0xFF)==0) return;
    memory[0x4DB2]=0;
    updateDir2Helper();
  }
  
  private static void updateDir2Helper()
  {
    memory[0x4D2D]=(byte)(memory[0x4D29]^2);
    readTableWord(13055,memory[0x4D2D]&0xFF);
    memory[0x4D20]=(byte)ptrCLow;
    memory[0x4D21]=(byte)ptrCHigh;
    accumulator=memory[0x4E02]&0xFF;
    if((accumulator&0xFF)!=34) return;
    memory[0x4D16]=(byte)ptrCLow;
    memory[0x4D17]=(byte)ptrCHigh;
    memory[0x4D29]=(byte)ptrAHigh;
    accumulator=ptrAHigh;
  }
  
  private static void updateDir3()
  {
    if((memory[0x4DB3]&0xFF)==0) return;
    memory[0x4DB3]=0;
    updateDir3Helper();
  }
  
  private static void updateDir3Helper()
  {
    memory[0x4D2E]=(byte)(memory[0x4D2A]^2);
    readTableWord(13055,memory[0x4D2E]&0xFF);
    memory[0x4D22]=(byte)ptrCLow;
    memory[0x4D23]=(byte)ptrCHigh;
    if(memory[0x4E02]!=34) return;
    memory[0x4D18]=(byte)ptrCLow;
    memory[0x4D19]=(byte)ptrCHigh;
    memory[0x4D2A]=(byte)ptrAHigh;
    accumulator=ptrAHigh;
  }
  
  private static void updateDir4()
  {
    if((memory[0x4DB4]&0xFF)==0) return;
    memory[0x4DB4]=0;
    updateDir4Helper();
  }
  
  private static void updateDir4Helper()
  {
    memory[0x4D2F]=(byte)(memory[0x4D2B]^2);
    readTableWord(13055,memory[0x4D2F]&0xFF);
    memory[0x4D24]=(byte)ptrCLow;
    memory[0x4D25]=(byte)ptrCHigh;
    if(memory[0x4E02]!=34) return;
    memory[0x4D1A]=(byte)ptrCLow;
    memory[0x4D1B]=(byte)ptrCHigh;
    memory[0x4D2B]=(byte)ptrAHigh;
    accumulator=ptrAHigh;
  }
  
  private static void addOffsets()
  {
    ptrCLow=(memory[baseIndex+0]&0xFF)+(memory[index+0]&0xFF);
    ptrCHigh=(memory[baseIndex+1]&0xFF)+(memory[index+1]&0xFF);
  }
  
  private static void loadTile()
  {
    addOffsets();
    setPtrFromTile();
    accumulator=memory[getPtrC()]&0xFF;
  }
  
  private static void setPtrFromTile()
  {
    setPtrC(0x4040+((ptrCLow-0x20)&0xFF)+(((ptrCHigh-0x20)&0x1F)<<5));
  }
  
  private static void setPtrFromTileLayer2()
  {
    setPtrC(0x4440+((ptrCLow-0x20)&0xFF)+(((ptrCHigh-0x20)&0x1F)<<5));
  }
  
  private static void setArrayFlag()
  {
    memory[getPtrA()]=(byte)((memory[0x4440+((ptrCLow-0x20)&0xFF)+(((ptrCHigh-0x20)&0x1F)<<5)]&0xFF)==0x1B ? 1 : 0);
  }
  
  /**
   * Releases when the counter from countReleaseDot reaches its limit in 0x4DB8, or, while
   * 0x4E12 is set, when the shared counter hits 7. The other two slots use 0x11 and 0x20, and 0x20
   * also ends the shared-counter mode.
   */
  private static void checkRelease1()
  {
    if(memory[0x4DA1]!=0) return;
    if(memory[0x4E12]!=0)
    {
      if(memory[0x4D9F]!=7) return;
    }else
    {
      if((memory[0x4E0F]&0xFF)<(memory[0x4DB8]&0xFF)) return;
    }
    releaseGhost1();
  }
  
  private static void releaseGhost1()
  {
    memory[0x4DA1]=2;
  }
  
  private static void checkRelease2()
  {
    if(memory[0x4DA2]!=0) return;
    if(memory[0x4E12]!=0)
    {
      if(memory[0x4D9F]!=0x11) return;
    }else
    {
      if((memory[0x4E10]&0xFF)<(memory[0x4DB9]&0xFF)) return;
    }
    releaseGhost2();
  }
  
  private static void releaseGhost2()
  {
    memory[0x4DA2]=3;
  }
  
  private static void checkRelease3()
  {
    if(memory[0x4DA3]!=0) return;
    if(memory[0x4E12]!=0)
    {
      if(memory[0x4D9F]!=0x20) return;
      memory[0x4E12]=0;memory[0x4D9F]=0;
      return;
    }
    if((memory[0x4E11]&0xFF)<(memory[0x4DBA]&0xFF)) return;
    releaseGhost3();
  }
  
  private static void releaseGhost3()
  {
    memory[0x4DA3]=3;
  }
  
  private static void checkSpeedUp()
  {
    if((memory[0x4DA3]&0xFF)==0) return;
    setPtrC(0x4E0E);
    if((memory[0x4DB6]&0xFF)==0)
    {
      int dist=0xF4-(memory[getPtrC()]&0xFF);
      if((memory[0x4DBB]&0xFF)<(dist&0xFF)) return;
      memory[0x4DB6]=1;
    }
    if(memory[0x4DB7]!=0) return;
    int dist=0xF4-(memory[getPtrC()]&0xFF);
    if((memory[0x4DBC]&0xFF)<(dist&0xFF)) return;
    memory[0x4DB7]=1;
  }
  
  private static void runIntermission1()
  {
    switch(memory[0x4E06]&0xFF)
    {
      case 0:
        if(memory[0x4E0E]!=0)
        {
          playEffect(7);
        }
        memory[0x4E0E]=0;
        startGame();break;
      case 1:checkState30();break;
      case 2:checkState31();break;
      case 4:checkState47();break;
      case 5:checkState61();break;
      case 6:finishStart();break;
      default: break;
    }
  }
  
  private static void startGame()
  {
    if(memory[0x4D3A]!=0x21)
    {
      resetTimers();
      return;
    }
    memory[0x4DA0]=1;
    memory[0x4DB7]=1;
    resetGhostFlags2();
    advanceState();
  }
  
  private static void advanceState()
  {
    memory[0x4E06]=(byte)(memory[0x4E06]+1);
  }
  
  private static void resetTimers()
  {
    moveAll();
    moveAll();
    resetTimers2();
  }
  
  private static void resetTimers2()
  {
    updateGhostsA();
    updateGhostsA();
    toggleAnim();
  }
  
  private static void checkState30()
  {
    if(memory[0x4D3A]!=0x1E)
    {
      resetTimers();
      return;
    }
    advanceState();
  }
  
  /**
   * startPowerMode sets 0x4DB5, so syncSprite always reloads ptrC here, and the stores after it
   * read that value.
   */
  private static void checkState31()
  {
    if(memory[0x4D32]!=0x1E)
    {
      resetTimers2();
      return;
    }
    startPowerMode();
    memory[0x4EAC]=0;
    memory[0x4EBC]=0;
    syncSprite();
    memory[0x4D1C]=(byte)ptrCLow;
    memory[0x4D1D]=(byte)ptrCHigh;
    memory[0x4D30]=memory[0x4D3C];
    setPtrC(8554);
    copyRun();
    advanceState();
  }
  
  private static void checkState47()
  {
    if(memory[0x4D32]!=0x2F)
    {
      resetTimers2();
      return;
    }
    advanceState();
  }
  
  private static void checkState61()
  {
    if(memory[0x4D32]!=0x3D)
    {
      resetTimers();
      return;
    }
    advanceState();
  }
  
  private static void finishStart()
  {
    moveAll();
    moveAll();
    if(memory[0x4D3A]!=0x3D) return;
    memory[0x4E06]=0;
    setPtrC(8598);
    copyRun();
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
  }
  
  private static void runIntermission2()
  {
    if((memory[0x4E07]&0xFF)>7 && (memory[0x4D09]&0xFF)!=0)
    {
      moveAll();
      moveAll();
    }
    baseIndex=0x41D2;
    switch(memory[0x4E07]&0xFF)
    {
      case 0:
        if(memory[0x4E0E]!=0)
        {
          playEffect(7);
        }
        memory[0x4E0E]=0;
        initIntro();break;
      case 2:checkIntro44();break;
      case 3:checkIntro119();break;
      case 4:checkIntro120();break;
      case 5:checkIntro123();break;
      case 6:checkIntro126();break;
      case 7:checkIntro128();break;
      case 9:checkIntro9();break;
      case 11:afterIntro();break;
      case 13:endIntro();break;
      default: break;
    }
  }
  
  private static void initIntro()
  {
    memory[0x45D2]=1;
    memory[0x45D3]=1;
    memory[0x45F2]=1;
    memory[0x45F3]=1;
    resetGhostFlags2();
    memory[baseIndex+0]=0x60;
    memory[baseIndex+1]=0x61;
    setPtrC(8668);
    copyRun();
    advanceIntro();
  }
  
  private static void checkIntro44()
  {
    if(memory[0x4D3A]!=0x2C)
    {
      resetTimers();
      return;
    }
    memory[0x4DA0]=1;
    memory[0x4DB7]=1;
    advanceIntro();
  }
  
  private static void advanceIntro()
  {
    memory[0x4E07]=(byte)(memory[0x4E07]+1);
  }
  
  private static void checkIntro119()
  {
    if(memory[0x4D01]!=119 && memory[0x4D01]!=120)
    {
      resetTimers();
      return;
    }
    memory[0x4D4E]=(byte)0x84;
    memory[0x4D4F]=32;
    memory[0x4D50]=(byte)0x84;memory[0x4D51]=32;
    advanceIntro();
  }
  
  private static void checkIntro120()
  {
    if(memory[0x4D01]!=120)
    {
      resetIntroHelper();
      return;
    }
    memory[baseIndex+0]=0x62;
    memory[baseIndex+1]=0x63;
    advanceIntro();
  }
  
  private static void checkIntro123()
  {
    if(memory[0x4D01]!=123)
    {
      resetIntroHelper();
      return;
    }
    memory[baseIndex+0]=0x64;
    memory[baseIndex+1]=0x65;
    memory[baseIndex+32]=0x66;
    memory[baseIndex+33]=0x67;
    advanceIntro();
  }
  
  private static void resetIntroHelper()
  {
    moveAll();
    moveAll();
    updateGhostsA();
    toggleAnim();
  }
  
  private static void checkIntro126()
  {
    if(memory[0x4D01]!=126)
    {
      resetIntroHelper();
      return;
    }
    memory[baseIndex+0]=0x68;
    memory[baseIndex+1]=0x69;
    memory[baseIndex+32]=0x6A;
    memory[baseIndex+33]=0x6B;
    advanceIntro();
  }
  
  private static void checkIntro128()
  {
    if((memory[0x4D01]&0xFF)!=128)
    {
      resetIntroHelper();
      return;
    }
    setPtrC(8805);
    copyRun();
    advanceIntro();
  }
  
  private static void checkIntro9()
  {
    memory[0x4D01]=(byte)(memory[0x4D01]+2);
    memory[baseIndex+0]=0x6C;
    memory[baseIndex+1]=0x6D;
    memory[baseIndex+32]=0x40;
    memory[baseIndex+33]=0x40;
    setPtrC(8832);
    copyRun();
    advanceIntro();
  }
  
  private static void afterIntro()
  {
    setPtrC(8839);
    copyRun();
    advanceIntro();
  }
  
  private static void endIntro()
  {
    memory[0x4E07]=0;
    memory[0x4E04]=(byte)(memory[0x4E04]+2);
  }
  
  private static void runIntermission3()
  {
    switch(memory[0x4E08]&0xFF)
    {
      case 0:
        if(memory[0x4E0E]!=0)
        {
          playEffect(7);
        }
        memory[0x4E0E]=0;
        checkEnd37();break;
      case 1:checkEnd255();break;
      case 3:checkEnd45();break;
      case 4:checkEnd30Alt();break;
      case 5:endSequence();break;
      default: break;
    }
  }
  
  private static void checkEnd37()
  {
    if(memory[0x4D3A]!=0x25)
    {
      resetTimers();
      return;
    }
    memory[0x4DA0]=1;
    memory[0x4DB7]=1;
    resetGhostFlags2();
    advanceEnd();
  }
  
  private static void advanceEnd()
  {
    memory[0x4E08]=(byte)(memory[0x4E08]+1);
  }
  
  private static void checkEnd255()
  {
    if((memory[0x4D01]&0xFF)!=255 && (memory[0x4D01]&0xFF)!=254)
    {
      resetTimers();
      return;
    }
    memory[0x4D01]=(byte)(memory[0x4D01]+2);
    memory[0x4DB1]=1;
    updateDir1();
    setPtrC(8920);
    copyRun();
    advanceEnd();
  }
  
  private static void checkEnd45()
  {
    if((memory[0x4D32]&0xFF)==45)
    {
      advanceEnd();
      return;
    }
    setEndPos();
  }
  
  private static void setEndPos()
  {
    memory[0x4DD2]=memory[0x4D00];
    memory[0x4DD3]=(byte)(memory[0x4D01]-8);
    resetTimers();
  }
  
  private static void checkEnd30Alt()
  {
    if((memory[0x4D32]&0xFF)==30)
    {
      advanceEnd();
      return;
    }
    setEndPos();
  }
  
  private static void endSequence()
  {
    memory[0x4E08]=0;
    setPtrC(8963);
    copyRun();
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
  }
  
  public static void init()
  {
    fillBytes(0x4C00,0x00,0x03BE);
    clearBlock();
    ptrAHigh=0x00;
    clearScreen();
    memory[0x4C80]=(byte)0xC0;
    memory[0x4C81]=0x4C;
    memory[0x4C82]=(byte)0xC0;
    memory[0x4C83]=0x4C;
    fillBytes(0x4CC0,0xFF,0x0040);
    mainLoop();
  }
  
  public static void mainLoop()
  {
    int tag;
    do
    {
      ptrCLow=memory[0x4C82]&0xFF;
      ptrCHigh=memory[0x4C83]&0xFF;
      tag=memory[getPtrC()]&0xFF;
      if((tag&0x80)!=0) break;
      memory[getPtrC()]=-1;
      ptrCLow++;
      ptrAHigh=memory[getPtrC()]&0xFF;
      memory[getPtrC()]=-1;
      ptrCLow++;
      if((ptrCLow&0xFF)==0)
      {
        ptrCLow=0xC0;
      }
      memory[0x4C82]=(byte)ptrCLow;
      memory[0x4C83]=(byte)ptrCHigh;
      if(tag==0) clearScreen();
      else if(tag==1) drawWalls();
      else if(tag==2) drawMaze();
      else if(tag==3) drawDots();
      else if(tag==4) resetLevelData();
      else if(tag==5) setMode();
      else if(tag==6) clearBlock();
      else if(tag==7) setState1();
      else if(tag==8) steerGhost1();
      else if(tag==9) steerGhost2();
      else if(tag==10) steerGhost3();
      else if(tag==11) steerGhost4();
      else if(tag==12) steerFrightened(0);
      else if(tag==13) steerFrightened(1);
      else if(tag==14) steerFrightened(2);
      else if(tag==15) steerFrightened(3);
      else if(tag==16) loadLevel();
      else if(tag==17) clearBuffer();
      else if(tag==18) fillDots();
      else if(tag==19) updateTiles();
      else if(tag==20) setupTable();
      else if(tag==21) saveDots();
      else if(tag==22) advanceStep2();
      else if(tag==23) updateDelta();
      else if(tag==24) drawDigits();
      else if(tag==25) drawScore();
      else if(tag==26) drawPattern();
      else if(tag==27) drawLevelIcons();
      else if(tag==28) drawText();
      else if(tag==30) resetPosition();
    }while(true);
  }
  
  private static void advanceStep2()
  {
    memory[0x4E04]=(byte)(memory[0x4E04]+1);
  }
  
  private static void clearScreen()
  {
    if(ptrAHigh==0x00)
    {
      fillBytes(0x4000,0x40,0x0400);
    }else if(ptrAHigh==0x01)
    {
      fillBytes(0x4040,0x40,0x0380);
    }
  }
  
  private static void clearBlock()
  {
    fillBytes(0x4400,0x00,0x03C0);
  }
  
  private static void drawMaze()
  {
    int v;
    int dst=0x4000;
    int src=0x3435;
    while((v=memory[src]&0xFF)!=0)
    {
      if((v&0x80)==0)
      {
        dst+=v;
        dst--;
        src++;
        v=memory[src]&0xFF;
      }
      dst++;
      memory[dst]=(byte)v;
      int keep=dst;
      memory[0x83E0+((dst&0x1F)*2)-keep]=(byte)(v^1);
      dst=keep;
      src++;
    }
  }
  
  private static void drawDots()
  {
    int dst=0x4000;
    int row=0x4E16;
    int src=0x35B5;
    int rows=0x1E;
    int v;
    do
    {
      int bit=8;
      v=memory[row]&0xFF;
      do
      {
        dst+=memory[src]&0xFF;
        if((v&0x80)!=0)
        {
          memory[dst]=0x10;
        }
        v<<=1;
        src++;
      }while(--bit!=0);
      row++;
    }while(--rows!=0);
    memory[0x4064]=memory[0x4E34];
    memory[0x4078]=memory[0x4E35];
    memory[0x4384]=memory[0x4E36];
    memory[0x4398]=memory[0x4E37];
  }
  
  /**
   * Inverse of drawDots: rebuilds the bitmap from the cells that still hold 0x10 and saves the
   * four single cells, so the state survives a redraw.
   */
  private static void saveDots()
  {
    int dst=0x4000;
    int row=0x4E16;
    int src=0x35B5;
    int rows=0x1E;
    int v;
    int c;
    do
    {
      int bit=8;
      do
      {
        dst+=memory[src]&0xFF;
        c=memory[row];
        memory[row]=(byte)(c<<1);
        v=memory[dst]&0xFF;
        if(v==0x10)
        {
          c=memory[row];
          memory[row]=(byte)(c|0x01);
        }
        src++;
      }while(--bit!=0);
      row++;
    }while(--rows!=0);
    memory[0x4E34]=memory[0x4064];
    memory[0x4E35]=memory[0x4078];
    memory[0x4E36]=memory[0x4384];
    memory[0x4E37]=memory[0x4398];
  }
  
  private static void fillDots()
  {
    fillBytes(0x4E16,0xFF,0x001E);
    fillBytes(0x4E34,0x14,0x0004);
  }
  
  private static void drawWalls()
  {
    fillBytes(0x4440,ptrAHigh==0x02 ? 0x1F : 0x10,0x0380);
    fillBytes(0x47C0,0x0F,0x0040);
    if((ptrAHigh&0xFF)!=1) return;
    int addr=0x45A0;
    for(int row=0;row<6;row++)
    {
      memory[addr+12]=0x1A;
      memory[addr+24]=0x1A;
      addr+=32;
    }
    int addr2=0x4440;
    for(int row=0;row<5;row++)
    {
      memory[addr2+14]=0x1B;
      memory[addr2+15]=0x1B;
      memory[addr2+16]=0x1B;
      addr2+=32;
    }
    int addr3=0x4720;
    for(int row=0;row<5;row++)
    {
      memory[addr3+14]=0x1B;
      memory[addr3+15]=0x1B;
      memory[addr3+16]=0x1B;
      addr3+=32;
    }
    memory[0x45ED]=0x18;
    memory[0x460D]=0x18;
  }
  
  private static void resetLevelData()
  {
    memory[0x4C02]=0x20;
    memory[0x4C04]=0x20;
    memory[0x4C06]=0x20;
    memory[0x4C08]=0x20;
    memory[0x4C0A]=0x30;
    memory[0x4C0C]=0x3F;
    memory[0x4C03]=0x01;
    memory[0x4C05]=0x03;
    memory[0x4C07]=0x05;
    memory[0x4C09]=0x07;
    memory[0x4C0B]=0x09;
    memory[0x4C0D]=0x00;
    if((ptrAHigh&0xFF)==0)
    {
      memory[0x4D00]=100;
      memory[0x4D01]=(byte)0x80;
      memory[0x4D02]=124;
      memory[0x4D03]=(byte)0x80;
      memory[0x4D04]=124;
      memory[0x4D05]=(byte)0x90;
      memory[0x4D06]=124;
      memory[0x4D07]=0x70;
      memory[0x4D08]=(byte)0xC4;
      memory[0x4D09]=(byte)0x80;
      memory[0x4D0A]=44;
      memory[0x4D0B]=46;
      memory[0x4D31]=44;
      memory[0x4D32]=46;
      memory[0x4D0C]=47;
      memory[0x4D0D]=46;
      memory[0x4D33]=47;
      memory[0x4D34]=46;
      memory[0x4D0E]=47;
      memory[0x4D0F]=48;
      memory[0x4D35]=47;
      memory[0x4D36]=48;
      memory[0x4D10]=47;
      memory[0x4D11]=44;
      memory[0x4D37]=47;
      memory[0x4D38]=44;
      memory[0x4D12]=56;
      memory[0x4D13]=46;
      memory[0x4D39]=56;
      memory[0x4D3A]=46;
      memory[0x4D14]=0;
      memory[0x4D15]=1;
      memory[0x4D1E]=0;
      memory[0x4D1F]=1;
      memory[0x4D16]=1;
      memory[0x4D17]=0;
      memory[0x4D20]=1;
      memory[0x4D21]=0;
      memory[0x4D18]=-1;
      memory[0x4D19]=0;
      memory[0x4D22]=-1;
      memory[0x4D23]=0;
      memory[0x4D1A]=-1;
      memory[0x4D1B]=0;
      memory[0x4D24]=-1;
      memory[0x4D25]=0;
      memory[0x4D1C]=0;
      memory[0x4D1D]=1;
      memory[0x4D26]=0;
      memory[0x4D27]=1;
      memory[0x4D28]=2;
      memory[0x4D29]=1;
      memory[0x4D2C]=2;
      memory[0x4D2D]=1;
      memory[0x4D2A]=3;
      memory[0x4D2B]=3;
      memory[0x4D2E]=3;
      memory[0x4D2F]=3;
      memory[0x4D30]=2;
      memory[0x4D3C]=2;
      memory[0x4DD2]=0;
      memory[0x4DD3]=0;
      game.onLevelReset();
    }else
    {
      memory[0x4D00]=(byte)0x94;
      memory[0x4D01]=0;
      memory[0x4D02]=(byte)0x94;
      memory[0x4D03]=0;
      memory[0x4D04]=(byte)0x94;
      memory[0x4D05]=0;
      memory[0x4D06]=(byte)0x94;
      memory[0x4D07]=0;
      memory[0x4D0A]=50;
      memory[0x4D0B]=30;
      memory[0x4D0C]=50;
      memory[0x4D0D]=30;
      memory[0x4D0E]=50;
      memory[0x4D0F]=30;
      memory[0x4D10]=50;
      memory[0x4D11]=30;
      memory[0x4D31]=50;
      memory[0x4D32]=30;
      memory[0x4D33]=50;
      memory[0x4D34]=30;
      memory[0x4D35]=50;
      memory[0x4D36]=30;
      memory[0x4D37]=50;
      memory[0x4D38]=30;
      memory[0x4D14]=0;
      memory[0x4D15]=1;
      memory[0x4D16]=0;
      memory[0x4D17]=1;
      memory[0x4D18]=0;
      memory[0x4D19]=1;
      memory[0x4D1A]=0;
      memory[0x4D1B]=1;
      memory[0x4D1E]=0;
      memory[0x4D1F]=1;
      memory[0x4D20]=0;
      memory[0x4D21]=1;
      memory[0x4D22]=0;
      memory[0x4D23]=1;
      memory[0x4D24]=0;
      memory[0x4D25]=1;
      memory[0x4D1C]=0;
      memory[0x4D1D]=1;
      memory[0x4D26]=0;
      memory[0x4D27]=1;
      fillBytes(0x4D28,2,9);
      memory[0x4D3C]=2;
      memory[0x4D08]=(byte)0x94;
      memory[0x4D09]=8;
      memory[0x4D12]=50;
      memory[0x4D13]=31;
      memory[0x4D39]=50;
      memory[0x4D3A]=31;
    }
  }
  
  private static void resetPosition()
  {
    setPtrC(0);
    memory[0x4DD2]=(byte)ptrCLow;
    memory[0x4DD3]=(byte)ptrCHigh;
    memory[0x4D08]=(byte)ptrCLow;
    memory[0x4D09]=(byte)ptrCHigh;
    setPositions();
  }
  
  private static void setPositions()
  {
    memory[0x4D00]=(byte)ptrCLow;
    memory[0x4D01]=(byte)ptrCHigh;
    memory[0x4D02]=(byte)ptrCLow;
    memory[0x4D03]=(byte)ptrCHigh;
    memory[0x4D04]=(byte)ptrCLow;
    memory[0x4D05]=(byte)ptrCHigh;
    memory[0x4D06]=(byte)ptrCLow;
    memory[0x4D07]=(byte)ptrCHigh;
  }
  
  private static void setMode()
  {
    memory[0x4D94]=0x55;
    if((ptrAHigh&0xFF)==1) return;
    memory[0x4DA0]=1;
  }
  
  private static void setState1()
  {
    memory[0x4E00]=1;
    memory[0x4E01]=0;
  }
  
  private static void clearBuffer()
  {
    fillBytes(0x4D00,0x00,0x0100);
  }
  
  private static void setupTable()
  {
    memory[0x4E6B]=1;
    memory[0x4E6D]=1;
    memory[0x4E6F]=3;
    memory[0x4E71]=memory[0x2728];
    readTableWord(10028,0);
    memory[0x4E73]=(byte)ptrCLow;
    memory[0x4E74]=(byte)ptrCHigh;
    memory[0x4E72]=1;
    memory[0x4E75]=0;
  }
  
  private static void steerGhost1()
  {
    if(((memory[0x4DC1]&0xFF&0x01)==0) && ((memory[0x4DB6]&0xFF)==0) && ((memory[0x4E04]&0xFF)==3))
    {
      ptrCLow=memory[0x4D0A]&0xFF;
      ptrCHigh=memory[0x4D0B]&0xFF;
      accumulator=memory[0x4D2C]&0xFF;
      setPtrB(0x221D);
      moveTarget();
      memory[0x4D1E]=(byte)ptrCLow;
      memory[0x4D1F]=(byte)ptrCHigh;
      memory[0x4D2C]=(byte)accumulator;
    }else
    {
      ptrCLow=memory[0x4D0A]&0xFF;
      ptrCHigh=memory[0x4D0B]&0xFF;
      ptrBLow=memory[0x4D39]&0xFF;
      ptrBHigh=memory[0x4D3A]&0xFF;
      accumulator=memory[0x4D2C]&0xFF;
      moveTarget();
      memory[0x4D1E]=(byte)ptrCLow;
      memory[0x4D1F]=(byte)ptrCHigh;
      memory[0x4D2C]=(byte)accumulator;
    }
  }
  
  private static void steerGhost2()
  {
    if(((memory[0x4DC1]&0xFF&0x01)==0) && ((memory[0x4E04]&0xFF)==3))
    {
      ptrCLow=memory[0x4D0C]&0xFF;
      ptrCHigh=memory[0x4D0D]&0xFF;
      accumulator=memory[0x4D2D]&0xFF;
      setPtrB(0x391D);
      moveTarget();
      memory[0x4D20]=(byte)ptrCLow;
      memory[0x4D21]=(byte)ptrCHigh;
      memory[0x4D2D]=(byte)accumulator;
    }else
    {
      ptrBLow=memory[0x4D39]&0xFF;
      ptrBHigh=memory[0x4D3A]&0xFF;
      ptrCLow=memory[0x4D1C]&0xFF;
      ptrCHigh=memory[0x4D1D]&0xFF;
      setPtrC(getPtrC()<<2);
      setPtrC(getPtrC()+getPtrB());
      setPtrB(getPtrC());
      ptrCLow=memory[0x4D0C]&0xFF;
      ptrCHigh=memory[0x4D0D]&0xFF;
      accumulator=memory[0x4D2D]&0xFF;
      moveTarget();
      memory[0x4D20]=(byte)ptrCLow;
      memory[0x4D21]=(byte)ptrCHigh;
      memory[0x4D2D]=(byte)accumulator;
    }
  }
  
  private static void steerGhost3()
  {
    if(((memory[0x4DC1]&0xFF&0x01)==0) && ((memory[0x4E04]&0xFF)==3))
    {
      ptrCLow=memory[0x4D0E]&0xFF;
      ptrCHigh=memory[0x4D0F]&0xFF;
      accumulator=memory[0x4D2E]&0xFF;
      setPtrB(0x2040);
      moveTarget();
      memory[0x4D22]=(byte)ptrCLow;
      memory[0x4D23]=(byte)ptrCHigh;
      memory[0x4D2E]=(byte)accumulator;
    }else
    {
      ptrALow=memory[0x4D0A]&0xFF;
      ptrAHigh=memory[0x4D0B]&0xFF;
      ptrBLow=memory[0x4D39]&0xFF;
      ptrBHigh=memory[0x4D3A]&0xFF;
      ptrCLow=memory[0x4D1C]&0xFF;
      ptrCHigh=memory[0x4D1D]&0xFF;
      setPtrC(getPtrC()*2);
      setPtrC(getPtrC()+getPtrB());
      ptrCLow*=2;
      ptrCLow-=ptrALow;
      ptrCHigh*=2;
      ptrCHigh-=ptrAHigh;
      setPtrB(getPtrC());
      ptrCLow=memory[0x4D0E]&0xFF;
      ptrCHigh=memory[0x4D0F]&0xFF;
      accumulator=memory[0x4D2E]&0xFF;
      moveTarget();
      memory[0x4D22]=(byte)ptrCLow;
      memory[0x4D23]=(byte)ptrCHigh;
      memory[0x4D2E]=(byte)accumulator;
    }
  }
  
  private static void steerGhost4()
  {
    if((memory[0x4DC1]&0xFF&0x01)!=0)
    {
      steerGhost4Chase();
      return;
    }
    if(memory[0x4E04]!=3)
    {
      steerGhost4Chase();
      return;
    }
    steerGhost4ToCorner();
  }
  
  private static void steerGhost4ToCorner()
  {
    ptrCLow=memory[0x4D10]&0xFF;
    ptrCHigh=memory[0x4D11]&0xFF;
    accumulator=memory[0x4D2F]&0xFF;
    setPtrB(0x3B40);
    moveTarget();
    memory[0x4D24]=(byte)ptrCLow;
    memory[0x4D25]=(byte)ptrCHigh;
    memory[0x4D2F]=(byte)accumulator;
  }
  
  /**
   * Below a squared distance of 0x40 to the tile at 0x4D39 (under 8 tiles), the fixed pair from
   * steerGhost4ToCorner is used instead.
   */
  private static void steerGhost4Chase()
  {
    index=0x4D39;baseIndex=0x4D10;
    computeDist2();
    if(getPtrC()<0x40)
    {
      steerGhost4ToCorner();
      return;
    }
    ptrCLow=memory[0x4D10]&0xFF;
    ptrCHigh=memory[0x4D11]&0xFF;
    ptrBLow=memory[0x4D39]&0xFF;
    ptrBHigh=memory[0x4D3A]&0xFF;
    accumulator=memory[0x4D2F]&0xFF;
    moveTarget();
    memory[0x4D24]=(byte)ptrCLow;
    memory[0x4D25]=(byte)ptrCHigh;
    memory[0x4D2F]=(byte)accumulator;
  }
  
  private static void steerFrightened(int ghost)
  {
    if((memory[0x4DAC+ghost]&0xFF)!=0)
    {
      setPtrB(0x2E2C);
      ptrCLow=memory[0x4D0A+ghost*2]&0xFF;
      ptrCHigh=memory[0x4D0B+ghost*2]&0xFF;
      accumulator=memory[0x4D2C+ghost]&0xFF;
      moveTarget();
      memory[0x4D1E+ghost*2]=(byte)ptrCLow;
      memory[0x4D1F+ghost*2]=(byte)ptrCHigh;
      memory[0x4D2C+ghost]=(byte)accumulator;
    }else
    {
      ptrCLow=memory[0x4D0A+ghost*2]&0xFF;
      ptrCHigh=memory[0x4D0B+ghost*2]&0xFF;
      accumulator=memory[0x4D2C+ghost]&0xFF;
      chooseTarget();
      memory[0x4D1E+ghost*2]=(byte)ptrCLow;
      memory[0x4D1F+ghost*2]=(byte)ptrCHigh;
      memory[0x4D2C+ghost]=(byte)accumulator;
    }
  }
  
  private static void updateDelta()
  {
    if(memory[0x4DA7]!=0)
    {
      ptrCLow=memory[0x4D12]&0xFF;
      ptrCHigh=memory[0x4D13]&0xFF;
      ptrBLow=memory[0x4D0C]&0xFF;
      ptrBHigh=memory[0x4D0D]&0xFF;
      accumulator=memory[0x4D3C]&0xFF;
      moveTarget();
      memory[0x4D26]=(byte)ptrCLow;
      memory[0x4D27]=(byte)ptrCHigh;
      memory[0x4D3C]=(byte)accumulator;
    }else
    {
      ptrCLow=memory[0x4D39]&0xFF;
      ptrCHigh=memory[0x4D3A]&0xFF;
      ptrALow=memory[0x4D0C]&0xFF;
      ptrAHigh=memory[0x4D0D]&0xFF;
      ptrCLow*=2;
      ptrCLow-=ptrALow;
      ptrCHigh*=2;
      ptrCHigh-=ptrAHigh;
      setPtrB(getPtrC());
      ptrCLow=memory[0x4D12]&0xFF;
      ptrCHigh=memory[0x4D13]&0xFF;
      accumulator=memory[0x4D3C]&0xFF;
      moveTarget();
      memory[0x4D26]=(byte)ptrCLow;
      memory[0x4D27]=(byte)ptrCHigh;
      memory[0x4D3C]=(byte)accumulator;
    }
  }
  
  private static void chooseTarget()
  {
    memory[0x4D3E]=(byte)ptrCLow;
    memory[0x4D3F]=(byte)ptrCHigh;
    accumulator^=2;
    memory[0x4D3D]=(byte)accumulator;
    pickRandom();
    accumulator&=3;
    setPtrC(0x4D3B);
    memory[getPtrC()]=(byte)accumulator;
    accumulator*=2;
    index=0x32FF+accumulator;
    baseIndex=0x4D3E;
    while(true)
    {
      if((memory[0x4D3D]&0xFF)!=(memory[getPtrC()]&0xFF))
      {
        loadTile();
        if((accumulator&0xC0)!=0xC0)
          break;
      }
      index+=2;
      setPtrC(0x4D3B);
      memory[getPtrC()]=(byte)(memory[getPtrC()]+1);
      memory[getPtrC()]=(byte)(memory[getPtrC()]&3);
    }
    ptrCLow=memory[index+0]&0xFF;
    ptrCHigh=memory[index+1]&0xFF;
    accumulator=memory[0x4D3B]&0xFF;
  }
  
  private static void moveTarget()
  {
    memory[0x4D3E]=(byte)ptrCLow;
    memory[0x4D3F]=(byte)ptrCHigh;
    memory[0x4D40]=(byte)ptrBLow;
    memory[0x4D41]=(byte)ptrBHigh;
    memory[0x4D3B]=(byte)accumulator;
    accumulator^=2;
    memory[0x4D3D]=(byte)accumulator;
    memory[0x4D44]=-1;
    memory[0x4D45]=-1;
    index=0x32FF;
    baseIndex=0x4D3E;
    setPtrC(0x4DC7);
    memory[getPtrC()]=0;
    do
    {
      if((memory[0x4D3D]&0xFF)!=(memory[getPtrC()]&0xFF))
      {
        addOffsets();
        memory[0x4D42]=(byte)ptrCLow;
        memory[0x4D43]=(byte)ptrCHigh;
        setPtrFromTile();
        if(((memory[getPtrC()]&0xFF)&0xC0)!=0xC0)
        {
          int savedIndex=index;
          int savedBase=baseIndex;
          index=0x4D40;
          baseIndex=0x4D42;
          computeDist2();
          index=savedIndex;
          baseIndex=savedBase;
          setPtrB(getPtrC());
          ptrCLow=memory[0x4D44]&0xFF;
          ptrCHigh=memory[0x4D45]&0xFF;
          if(getPtrC()>=getPtrB())
          {
            memory[0x4D44]=(byte)ptrBLow;
            memory[0x4D45]=(byte)ptrBHigh;
            memory[0x4D3B]=memory[0x4DC7];
          }
        }
      }
      index+=2;
      setPtrC(0x4DC7);
      memory[getPtrC()]=(byte)(memory[getPtrC()]+1);
    }while((memory[getPtrC()]&0xFF)!=4);
    accumulator=memory[0x4D3B]&0xFF;
    accumulator*=2;
    accumulator&=0xFF;
    index=0x32FF+accumulator;
    ptrCLow=memory[index+0]&0xFF;
    ptrCHigh=memory[index+1]&0xFF;
    accumulator>>=1;
  }
  
  private static void computeDist2()
  {
    int xa=memory[index+0]&0xFF;
    int xb=memory[baseIndex+0]&0xFF;
    if(xa>=xb)
    {
      accumulator=xa-xb;
    }else
    {
      accumulator=xb-xa;
    }
    computeDist();
    int savedLow=getPtrC();
    int ya=memory[index+1]&0xFF;
    int yb=memory[baseIndex+1]&0xFF;
    if(ya>=yb)
    {
      accumulator=ya-yb;
    }else
    {
      accumulator=yb-ya;
    }
    computeDist();
    setPtrC(getPtrC()+savedLow);
  }
  
  // Squares the accumulator by shift-and-add into ptrC.
  private static void computeDist()
  {
    ptrCHigh=ptrBLow=accumulator;
    ptrBHigh=0;
    ptrCLow=0;
    ptrALow=8;
    do
    {
      if((getPtrC()&0x8000)==0)
      {
        setPtrC(getPtrC()<<1);
      }else
      {
        setPtrC(getPtrC()<<1);
        setPtrC(getPtrC()+getPtrB());
      }
      ptrALow--;
    }while(ptrALow!=0);
  }
  
  private static void pickRandom()
  {
    ptrCLow=memory[0x4DC9]&0xFF;
    ptrCHigh=memory[0x4DCA]&0xFF;
    setPtrC(getPtrC()*5);
    advancePtrC();
    ptrCHigh&=0x1F;
    accumulator=memory[getPtrC()]&0xFF;
    memory[0x4DC9]=(byte)ptrCLow;
    memory[0x4DCA]=(byte)ptrCHigh;
  }
  
  private static void updateTiles()
  {
    for(int addr=0x4040;addr!=0x43C0;addr++)
    {
      if(((memory[addr]&0xFF)==0x10) || ((memory[addr]&0xFF)==0x12) || ((memory[addr]&0xFF)==0x14))
      {
        memory[addr]=0x40;
      }
    }
  }
  
  private static void drawScore()
  {
    if((memory[0x4E00]&0xFF)==1) return;
    readTableWord(11031,ptrAHigh);
    swapPtrs();
    setBuffer();
    accumulator=ptrBLow;
    addA(memory[getPtrC()]&0xFF);
    decimalAdjust();
    memory[getPtrC()]=(byte)accumulator;
    advancePtrC();
    accumulator=ptrBHigh;
    addWithCarry(memory[getPtrC()]&0xFF);
    decimalAdjust();
    memory[getPtrC()]=(byte)accumulator;
    ptrBLow=accumulator;
    advancePtrC();
    accumulator=0;
    addWithCarry(memory[getPtrC()]&0xFF);
    decimalAdjust();
    memory[getPtrC()]=(byte)accumulator;
    ptrBHigh=accumulator;
    swapPtrs();
    setPtrC(getPtrC()*16);
    int level=memory[0x4E71]&0xFF;
    level--;
    if((level&0xFF)<(ptrCHigh&0xFF))
    {
      bonusCheck();
    }
    drawSpan2();
    setPtrB(getPtrB()+3);
    setPtrC(0x4E8A);
    ptrAHigh=3;
    do
    {
      int cell=memory[getPtrB()]&0xFF;
      if(cell<(memory[getPtrC()]&0xFF)) return;
      if(cell!=(memory[getPtrC()]&0xFF)) break;
      setPtrB(getPtrB()-1);
      setPtrC(getPtrC()-1);
    }while(((--ptrAHigh)&0xFF)!=0);
    if((ptrAHigh&0xFF)==0) return;
    setBuffer();
    setPtrB(0x4E88);
    setPtrA(0x0003);
    do
    {
      memory[getPtrB()]=memory[getPtrC()];
      advancePtrB();
      advancePtrC();
      decPtrA();
    }while(getPtrA()!=0);
    setPtrB(getPtrB()-1);
    setPtrA(0x0304);
    setPtrC(0x43F2);
    drawSpan();
  }
  
  private static void drawSpan2()
  {
    setPtrA(0x0304);
    setPtrC(0x43FC);
    drawSpan();
  }
  
  private static void drawSpan()
  {
    ptrAHigh&=0xFF;
    do
    {
      accumulator=memory[getPtrB()]&0xFF;
      accumulator=accumulator>>4|accumulator << 4;
      drawNibble();
      accumulator=memory[getPtrB()]&0xFF;
      drawNibble();
      setPtrB(getPtrB()-1);
    }while(--ptrAHigh!=0);
  }
  
  private static void drawNibble()
  {
    int nib=accumulator&0x0F;
    if(nib!=0)
    {
      ptrALow=0;
    }else if((nib=ptrALow)!=0)
    {
      nib=0x40;
      ptrALow--;
    }
    memory[getPtrC()]=(byte)nib;
    setPtrC(getPtrC()-1);
  }
  
  private static void drawDigits()
  {
    ptrAHigh=0x00;
    drawText();
    fillBytes(0x4E80,0x00,0x0008);
    setPtrA(0x0304);
    setPtrB(0x4E82);
    setPtrC(0x43FC);
    drawSpan();
    setPtrA(0x0304);
    setPtrB(0x4E86);
    setPtrC(0x43E9);
    ptrALow=0x06;
    drawSpan();
    if(startPressed)
    {
      startPressed=false;
      playEffect(0);
    }
  }
  
  private static void setBuffer()
  {
    setPtrC(0x4E80);
  }
  
  private static void bonusCheck()
  {
    int addr=getPtrB()+1;
    if(((memory[addr]&0xFF)&0x01)!=0) return;
    memory[addr]=(byte)(memory[addr]|0x01);
    playEffect(6);
    memory[0x4E9C]=(byte)(memory[0x4E9C]|0x01);
    memory[0x4E14]=(byte)(memory[0x4E14]+1);
    memory[0x4E15]=(byte)(memory[0x4E15]+1);
    ptrAHigh=memory[0x4E15]&0xFF;
    drawLives();
  }
  
  private static void drawLives()
  {
    ptrAHigh&=0xFF;
    setPtrC(0x401A);
    int count=5;
    if(ptrAHigh!=0 && ptrAHigh<6)
    {
      do
      {
        accumulator=0x20;
        writePattern2();
        setPtrC(getPtrC()-2);
        count--;
        ptrAHigh--;
      }while(ptrAHigh!=0);
    }
    while(true)
    {
      count--;
      if((count&0x80)!=0) return;
      writePattern3();
      setPtrC(getPtrC()-2);
    }
  }
  
  private static void drawPattern()
  {
    if((memory[0x4E00]&0xFF)==1) return;
    setPtrC(0x2B73);
    drawPattern3();
    ptrAHigh=memory[0x4E15]&0xFF;
    drawLives();
  }
  
  private static void writePattern3()
  {
    accumulator=0x40;
    writePattern();
  }
  
  private static void writePattern()
  {
    int addr=getPtrC();
    memory[addr]=(byte)accumulator;
    addr++;
    memory[addr]=(byte)accumulator;
    addr+=31;
    memory[addr]=(byte)accumulator;
    addr++;
    memory[addr]=(byte)accumulator;
  }
  
  private static void writePattern2()
  {
    int addr=getPtrC();
    memory[addr]=(byte)accumulator;
    accumulator++;
    addr++;
    memory[addr]=(byte)accumulator;
    accumulator++;
    addr+=31;
    memory[addr]=(byte)accumulator;
    accumulator++;
    addr++;
    memory[addr]=(byte)accumulator;
  }
  
  private static void drawPattern3()
  {
    ptrBLow=memory[getPtrC()]&0xFF;
    advancePtrC();
    ptrBHigh=memory[getPtrC()]&0xFF;
    advancePtrC();
    ptrALow=memory[getPtrC()]&0xFF;
    advancePtrC();
    ptrAHigh=memory[getPtrC()]&0xFF;
    advancePtrC();
    accumulator=memory[getPtrC()]&0xFF;
    advancePtrC();
    setPtrC(getPtrB());
    do
    {
      int addr=getPtrC();
      int width=ptrAHigh;
      do
      {
        memory[addr]=(byte)ptrALow;
        addr++;
      }while(--width!=0);
      setPtrC(getPtrC()+32);
      accumulator--;
    }while(accumulator!=0);
  }
  
  private static void drawLevelIcons()
  {
    int count=0;
    int state=0x2BEA;
    while(true)
    {
      switch(state)
      {
        case 0x2BEA:
          if((memory[0x4E00]&0xFF)==1) return;
          count=memory[0x4E13]&0xFF;
          count++;
          if((count&0xFF)>=8)
          {
            state=0x2C2E;
            continue;
          }
          setPtrB(0x3B08);
          ptrAHigh=count;
          break;
        case 0x2BFD:
          break;
        case 0x2C2E:
          if((count&0xFF)>=19) count=19;
          count-=7;
          ptrALow=count;
          ptrAHigh=0;
          setPtrC(0x3B08);
          setPtrC(getPtrC()+getPtrA());
          setPtrC(getPtrC()+getPtrA());
          swapPtrs();
          ptrAHigh=7;
          state=0x2BFD;
          continue;
        default:
          continue;
      }
      ptrALow=7;
      setPtrC(0x4004);
      do
      {
        accumulator=memory[getPtrB()]&0xFF;
        writePattern2();
        ptrCHigh+=4;
        advancePtrB();
        accumulator=memory[getPtrB()]&0xFF;
        writePattern();
        ptrCHigh+=252;
        advancePtrB();
        setPtrC(getPtrC()+2);
        ptrALow--;
      }while((--ptrAHigh&0xFF)!=0);
      while(true)
      {
        ptrALow--;
        if((ptrALow&0x80)!=0) return;
        writePattern3();
        ptrCHigh+=4;
        accumulator=0;
        writePattern();
        ptrCHigh+=252;
        setPtrC(getPtrC()+2);
      }
    }
  }
  
  private static void drawText()
  {
    int row=0,state=0x2C5E;
    while(true)
    {
      switch(state)
      {
        case 0x2C5E:
        {
          readTableWord(13989,ptrAHigh);
          ptrBLow=memory[getPtrC()]&0xFF;
          advancePtrC();
          ptrBHigh=memory[getPtrC()]&0xFF;
          if(getPtrB()>=0x8000) setPtrB(getPtrB()-0x8000);
          index=0x4400+getPtrB();
          row=index;
          index+=0xFC00;
          setPtrB((memory[getPtrC()]&0xFF&0x80)!=0 ? 0xFFFF : 0xFFE0);
          advancePtrC();
          int header=ptrAHigh;
          setPtrA(0x0000);
          if((header&0x80)!=0)
          {
            state=0x2CAC;
            continue;
          }
          int tile;
          while((tile=memory[getPtrC()]&0xFF)!=0x2F)
          {
            memory[index&0xFFFF]=(byte)tile;
            advancePtrC();
            index+=getPtrB();
            ptrAHigh++;
          }
          advancePtrC();
          break;
        }
        case 0x2C93:
          break;
        case 0x2CAC:
        {
          int tile;
          while((tile=memory[getPtrC()]&0xFF)!=0x2F)
          {
            memory[index&0xFFFF]=0x40;
            advancePtrC();
            index+=getPtrB();
            ptrAHigh++;
          }
          advancePtrC();
          ptrAHigh++;
          do
          {
            statusFlags= tile==(memory[getPtrC()]&0xFF) ? 0x40 : 0;
            advancePtrC();
            setPtrA(getPtrA()-1);
          }while((getPtrA()!=0) && ((statusFlags&0x40)==0));
          state=0x2C93;
          continue;
        }
        default:
          continue;
      }
      index=row;
      int tile=memory[getPtrC()]&0xFF;
      if((tile&0x80)==0)
      {
        do
        {
          memory[index&0xFFFF]=memory[getPtrC()];
          advancePtrC();
          index+=getPtrB();
        }while(--ptrAHigh!=0);
        return;
      }
      do
      {
        memory[index&0xFFFF]=(byte)tile;
        index+=getPtrB();
      }while(--ptrAHigh!=0);
      return;
    }
  }
  
  public static void startMode()
  {
    mode=1;
    init();
  }
}
