import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    public static Sprite s_buttons_v;
    public static Sprite s_b;
    public static Image i_bg,i_bg2,i_logo;
    public static volatile Thread thread=null;

    public static String[] scripts=new String[400];
    public static int[] scriptFlags=new int[400];
    public static int[] scriptSectionStart=new int[184];
    public static int[] scriptSectionEnd=new int[184];
    public static int scriptSection=0;
    public static int scriptLine=0;
    public static int m_menuScroll=0;

    public static String m_sMenu[]=new String[60];
    public static int m_menuSize=0;
    public static int m_visibleLines=0;
    public static int m_scrollRemainder=0;
    public static int m_scrollStep=0;
    public static int m_hiScore=0;

    public static final Font font=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);

    public static Image i_temp;
    public static Graphics i_temp_g;
    public static boolean m_drawMenu=true;

    public static String labelTexts[]=new String[150];

    public static int coins22=0;
    public static int coins23=0;

    public static Form inputForm;

    public static String sUrl="http://";

    public static int indexCurrentEntry=0;
    public static int p_firstVisibleLine=0;
    public static int p_selectedID=0;
    public static int dialogTimer=0;
    public static int dialogTimer2=0;

    public static boolean m_inputReseted=false;
    public static int timer=0;
    public static int lastKeyCode=0;
    public static int currentKey=0;
    public static boolean bookmarksOpen=false;
    public static int bookmarkIndex=0;

    public static int m_prevState=1;
    public static int m_returnScreen=1;
    public static int substate=0;
    public static int currentScene=0;

    public static boolean hasKey=false;
    public static boolean bonusUnlocked=false;
    public static boolean bossDefeated=false;
    public static boolean firstTime=false;
    public static boolean finalFirst=false;
    public static int deliveryDay=0;
    public static boolean itemUsed=false;
    public static int quality=0;
    public static boolean bossNight=false;
    public static int text_bonus=0;
    public static int nucases=0;
    public static boolean choosing=false;
    public static int mood=0;
    public static int[] inv=new int[4];

    public static final int[] prices={99,200,400};
    public static final int[] upgradePrices={400,800,1200,1700,2500};

    public static int money=0;
    public static int day=0;
    public static int text_energy=0;
    public static int text_rope=0;
    public static int text_knight=0;

    public static int[] items=new int[7];
    public static int[] orders=new int[4];
    public static int[] itemValues={40,60,80,0,15,20,10};

    public static byte[] qts=new byte[75];

    public static int p_w;

    // Horizontal menu: two actions and a back option
    private static void paintActionMenu(Graphics g){
      if (!m_inputReseted && currentKey==LEFT){
        // Focus moves only between scenes 20 and 22 and does not wrap; the UP and DOWN handling in
        // paintMainMenu works the same way over 18 to 20.
        if (currentScene==21) currentScene=20;
        else if (currentScene==22) currentScene=21;
        consumeInput();
      }
      if (!m_inputReseted && currentKey==RIGHT){
        if (currentScene==20) currentScene=21;
        else if (currentScene==21) currentScene=22;
        consumeInput();
      }

      drawBackground(g);

      switch (currentScene){
        case 20:
          // Frame 0 marks an unlocked action and frame 1 a locked one; locked actions only show
          // section 163.
          s_buttons_v.paint(g,46-p_w,72+p_w,isAchievementUnlocked(20)?0:1);
          drawTooltip(g,46,72,labelTexts[129],true);
          if (!m_inputReseted && currentKey==FIRE){
            if (isAchievementUnlocked(20)){
              text_rope=0;
              text_energy-=10;
              scriptSection=170;
            } else scriptSection=163;

            scriptLine=scriptSectionStart[scriptSection];
            wrapText(scripts[scriptLine]);
            showScreen(50,false);
            consumeInput(); return;
          }
        break;
        case 21:
          s_buttons_v.paint(g,114-p_w,72+p_w,isAchievementUnlocked(21)?0:1);
          drawTooltip(g,114,72,labelTexts[130],true);
          if (!m_inputReseted && currentKey==FIRE){
            if (isAchievementUnlocked(21)){
              text_knight=0;
              text_energy-=5;
              scriptSection=171;
            } else scriptSection=163;

            scriptLine=scriptSectionStart[scriptSection];
            wrapText(scripts[scriptLine]);
            showScreen(50,false);
            consumeInput(); return;
          }
        break;
        case 22:
          s_buttons_v.paint(g,168-p_w,72+p_w,0);
          drawTooltip(g,168,72,labelTexts[140],true);
          if (!m_inputReseted && currentKey==FIRE){
            currentScene=m_prevState;
            showScreen(3,true);
            consumeInput();
          }
        break;
        default:
        break;
      }
    }

    private static void paintMainMenu(Graphics g){
      if (!m_inputReseted && currentKey==UP){
        if (currentScene==19) currentScene=18;
        else if (currentScene==20) currentScene=19;
        consumeInput();
      }
      if (!m_inputReseted && currentKey==DOWN){
        if (currentScene==18) currentScene=19;
        else if (currentScene==19) currentScene=20;
        consumeInput();
      }

      drawBackground(g);
      drawTitleBar(g);

      drawTooltip(g,24,42,labelTexts[127],currentScene==18);
      drawTooltip(g,24,74,labelTexts[128],currentScene==19);
      drawTooltip(g,24,106,labelTexts[140],currentScene==20);

      switch (currentScene){
        case 18:
          s_buttons_v.paint(g,32-p_w,12+p_w,isAchievementUnlocked(18)?0:1);
          if (!m_inputReseted && currentKey==FIRE){
            if (isAchievementUnlocked(18)){
              // When randomInt(2) returns 0, section 11 follows whatever hasKey is; the 40 energy
              // cost applies to every unlocked path.
              if (randomInt(2)==0) scriptSection=11;
              else if (hasKey){ scriptSection=13; bonusUnlocked=true; }
              else scriptSection=12;
              text_energy-=40;
            } else if (!bossDefeated) scriptSection=168;
            else scriptSection=163;

            scriptLine=scriptSectionStart[scriptSection];
            wrapText(scripts[scriptLine]);
            showScreen(50,false);
            consumeInput(); return;
          }
        break;
        case 19:
          s_buttons_v.paint(g,32-p_w,44+p_w,isAchievementUnlocked(19)?0:1);
          if (!m_inputReseted && currentKey==FIRE){
            if (isAchievementUnlocked(19)){
              currentScene=0;
              scriptLine=0;
              sUrl="http://"; wrapText(" "); showScreen(19,true);
            } else {
              scriptSection=163;
              scriptLine=scriptSectionStart[scriptSection];
              wrapText(scripts[scriptLine]);
              showScreen(50,false);
            }
            consumeInput(); return;
          }
        break;
        case 20:
          s_buttons_v.paint(g,32-p_w,76+p_w,0);
          if (!m_inputReseted && currentKey==FIRE){
            currentScene=m_prevState;
            showScreen(3,true);
            consumeInput();
          }
        break;
        default:
        break;
      }
    }

    private static void updateTimedDialog(Graphics g){
      drawBackground(g);
      drawTextPage(g,2);
      if (scriptLine>scriptSectionEnd[scriptSection]){
        // The first completion gives a flat 5.
        if (!firstTime){
          addScore(5);
          firstTime=true;
        } else {
          // Score grows with items[3] and shrinks by an eighth of text_rope+text_knight, never
          // below 1: items[3]=2 with a sum of 20 gives 3+4-2 = 5.
          int score=3+items[3]*2-((text_rope+text_knight)>>3);
          if (score<1) score=1;
          addScore(score);
        }

        text_energy-=10;

        currentScene=m_prevState;
        showScreen(24,true);
      }
    }

    private static void updateSequence(Graphics g){
      drawBackground(g);
      switch (substate){
        case 0:
          drawTextPage(g,2);
          if (scriptLine>scriptSectionEnd[scriptSection]){
            if (scriptSection==21){
              text_energy-=60;
              substate=10;
              addScore(1);
              return;
            }
            if (scriptSection==22){
              text_energy-=60;
              substate=10;
              addScore(5);
              return;
            }
            // Sections 133 and 134 end with no energy cost and no follow-up text.
            if (scriptSection!=133 && scriptSection!=134){
              text_energy-=60;

              // Section 24 follows only when randomInt(10) returns 0; section 25 is the usual
              // branch.
              if (randomInt(10)==0) scriptSection=24; else scriptSection=25;

              orders[3]=0;

              scriptLine=scriptSectionStart[scriptSection];
              wrapText(scripts[scriptLine]);
              substate=1;
              return;
            }
            substate=10;
            return;
          }
        break;
        case 1:
          drawTextPage(g,2);
          if (scriptLine>scriptSectionEnd[scriptSection]){
            if (scriptSection==25){
              itemUsed=false;
              quality=0;
              bossNight=false;
              text_bonus=0;
              nucases=0;
              choosing=false;
              mood=0;

              // Section 25 resets the session state and fills all four inv slots with 99 before
              // screen 15.
              currentScene=27;

              for (int i=0; i<4; i++)
                inv[i]=99;
              showScreen(15,true);
              return;
            }
            substate=10;
            addScore(items[3]*20);
            return;
          }
        break;
        case 10:
          // Substate 10 is handled on a later frame, after the final text page has been shown.
          currentScene=m_prevState;
          showScreen(24,true);
        break;
        default:
        break;
      }
    }

    private static void updateEvent(Graphics g){
      drawBackground(g);
      drawTextPage(g,2);
      if (scriptLine>scriptSectionEnd[scriptSection]){
        // Every completion costs 25 energy and 10 money, whichever section ran.
        text_energy-=25;
        money-=10;

        int score;
        if (scriptSection==26){
          score=5;
        } else {
          if (scriptSection==28) bossDefeated=true;
          // Same form with larger weights: items[3]=1 with a sum of 16 gives 10+5-2 = 13, with a
          // floor of 1.
          score=10+items[3]*5-((text_rope+text_knight)>>3);
          if (score<1) score=1;
        }
        addScore(score);

        // The first completion only returns. Later ones check achievement 27 before going on to
        // scene 7.
        if (!finalFirst){
          finalFirst=true;
          currentScene=m_prevState;
          showScreen(24,true);
          return;
        }
        if (!isAchievementUnlocked(27)){
          scriptSection=70;
          scriptLine=scriptSectionStart[scriptSection];
          wrapText(scripts[scriptLine]);
          showScreen(50,false);
          currentScene=23;
          m_returnScreen=24;
          return;
        }
        currentScene=7;
        showScreen(27,false);
      }
    }

    // Item selection bar; slot 7 is the back entry, item 3 is never selectable
    private static void paintItemMenu(Graphics g){
      drawBackground(g);
      if (!m_inputReseted && currentKey==RIGHT){
        currentScene++;
        if (currentScene>7) currentScene=0;
        int col=0;
        // The scan wraps from 7 to 0 and skips item 3 and empty items; it always ends because slot
        // 7 stops it.
        while (currentScene!=7 && (items[currentScene]==0 || currentScene==3)){
          currentScene++;
          if (currentScene>7) currentScene=0;
        }
        consumeInput();
      }
      if (!m_inputReseted && currentKey==LEFT){
        currentScene--;
        if (currentScene<0) currentScene=7;
        while (currentScene!=7 && (items[currentScene]==0 || currentScene==3)){
          currentScene--;
          if (currentScene<0) currentScene=7;
        }
        consumeInput();
      }

      drawTooltip(g,1,18,labelTexts[34],false);

      int col=0;
      for (int i=0; i<=6; i++){
        if (items[i]>0 && i!=3){
          if (items[i]>1) s_b.paint(g,3+col*26,23,i);
          s_b.paint(g,2+col*26,24,i);
          if (currentScene==i){
            s_buttons_v.paint(g,8+col*26-p_w,10+p_w,0);
            drawTooltip(g,col*26,58,labelTexts[91+i],false);
          }
          col++;
        }
      }
      // The back entry takes the column after the last visible item, so its position depends on
      // how many items are held.
      s_b.paint(g,2+col*26,24,3);
      if (currentScene==7){
        s_buttons_v.paint(g,8+col*26-p_w,10+p_w,0);
        drawTooltip(g,col*26,58,labelTexts[4],false);
      }

      if (m_returnScreen==23){
        if (!m_inputReseted && currentKey==FIRE && currentScene==7){
          consumeInput();
          currentScene=23;
          showScreen(24,true);
        }
        if (!m_inputReseted && currentKey==FIRE && currentScene!=7){
          // The item is used up before its score is added, and section 67 or 68 follows.
          items[currentScene]--;
          consumeInput();
          addScore(itemValues[currentScene]);
          scriptSection=67+randomInt(2);
          scriptLine=scriptSectionStart[scriptSection];
          wrapText(scripts[scriptLine]);
          showScreen(50,false);
          m_returnScreen=24;
          currentScene=23;
          return;
        }
      } else if (m_returnScreen==15){
        if (!m_inputReseted && currentKey==FIRE && currentScene==7){
          consumeInput();
          currentScene=27;
          showScreen(15,true);
        }
        if (!m_inputReseted && currentKey==FIRE && currentScene!=7){
          consumeInput();
          if (currentScene>=0 && currentScene<=2){
            // Only one item per session can take effect; later tries get section 73 and keep the
            // item.
            if (itemUsed){
              scriptSection=73;
            } else {
              // Items 0 to 2 raise mood by a quarter of their value: 40, 60 and 80 give 10, 15 and
              // 20. Mood is capped at 100.
              mood+=itemValues[currentScene]>>2;
              if (mood>100) mood=100;
              itemUsed=true;
              items[currentScene]--;
              scriptSection=71;
            }
          } else {
            // Any other item lowers mood by 5, floored at 0, and is not used up.
            mood-=5;
            if (mood<0) mood=0;
            scriptSection=72;
          }
          scriptLine=scriptSectionStart[scriptSection];
          wrapText(scripts[scriptLine]);
          showScreen(49,false);
          m_returnScreen=15;
          currentScene=27;
          return;
        }
      } else if (m_returnScreen==9){
        if (!m_inputReseted && currentKey==FIRE && currentScene==7){
          consumeInput();
          currentScene=27;
          showScreen(9,true);
        }
        if (!m_inputReseted && currentKey==FIRE && currentScene!=7){
          consumeInput();
          if (currentScene>=0 && currentScene<=2){
            if (itemUsed){
              scriptSection=73;
            } else {
              // On this path items 0 to 2 give a flat 10 instead of a quarter of their value, and
              // other items cost 10 mood.
              mood+=10;
              if (mood>100) mood=100;
              itemUsed=true;
              items[currentScene]--;
              scriptSection=71;
            }
          } else {
            mood-=10;
            if (mood<0) mood=0;
            scriptSection=72;
          }
          scriptLine=scriptSectionStart[scriptSection];
          wrapText(scripts[scriptLine]);
          showScreen(49,false);
          m_returnScreen=9;
          currentScene=27;
        }
      }
    }

    // Browser screen: address bar, bookmark list, scrollable page text and ordering
    private static void paintBrowser(Graphics g){
      if (bookmarksOpen){
        if (!m_inputReseted && currentKey==UP && bookmarkIndex>0){
          bookmarkIndex--;
          consumeInput();
        }
        // DOWN only advances onto a non-zero slot and never past index 4, so bookmarkIndex always
        // points at a row the loop below draws.
        if (!m_inputReseted && currentKey==DOWN && bookmarkIndex<4 && qts[70+bookmarkIndex+1]!=0){
          bookmarkIndex++;
          consumeInput();
        }
      } else {
        if (!m_inputReseted && currentKey==UP && m_menuScroll>0){
          m_menuScroll--;
          m_drawMenu=true;
          consumeInput();
        }
        // m_menuScroll never exceeds m_menuSize-10, which keeps i+m_menuScroll below m_menuSize
        // while at most ten lines are visible.
        if (!m_inputReseted && currentKey==DOWN && m_menuScroll<m_menuSize-10){
          m_menuScroll++;
          m_drawMenu=true;
          consumeInput();
        }
      }

      // left soft key leaves the page unless an order is pending
      if (!m_inputReseted && !bookmarksOpen && (substate<2 || substate>5) && lastKeyCode==-6){
        substate=10;
        consumeInput();
      }
      if (!m_inputReseted && bookmarksOpen && lastKeyCode==-6){
        bookmarksOpen=false;
        consumeInput();
      }

      switch (substate){
        case 2:
        case 3:
        case 4:
          if (!bookmarksOpen && !m_inputReseted && lastKeyCode==-6){
            // Substates 2, 3 and 4 map to prices[0..2] and orders[0..2]; a paid order is set to 2
            // plus randomInt(2), and stays non-zero until something else clears it.
            if (money>=prices[substate-2]){
              money-=prices[substate-2];
              orders[substate-2]=2+randomInt(2);
              wrapText(labelTexts[28]);
            } else {
              wrapText(labelTexts[30]);
            }
            consumeInput();
            substate=1;
          }
        break;
        case 5:
          if (!bookmarksOpen && !m_inputReseted && lastKeyCode==-6){
            consumeInput();
            substate=1;
            // items[3] must stay within 0..4 here, because it indexes upgradePrices and picks
            // labelTexts[23+items[3]].
            if (money>=upgradePrices[items[3]]){
              money-=upgradePrices[items[3]];
              orders[3]=1;
              wrapText(labelTexts[28]);
              // This break leaves the switch, so deliveryDay is cleared only when the upgrade
              // cannot be paid for.
              break;
            }
            deliveryDay=0;
            wrapText(labelTexts[30]);
          }
        break;
        case 10:
          // Each exit through substate 10 costs 15 energy before returning to m_prevState.
          text_energy-=15;
          currentScene=m_prevState;
          showScreen(10,true);
        break;
        default:
        break;
      }

      drawBackground(g);
      g.setColor(255,255,255);
      g.fillRect(3,16,169,17);

      if (!m_inputReseted && !bookmarksOpen && currentKey==FIRE){
        consumeInput();
        // With no saved bookmark in slot 71 the address form opens at once; otherwise the list
        // opens with row 0 selected.
        if (qts[71]==0){
          // Music and the thread are stopped before the form replaces this canvas on the display.
          stopMusic();
          stopThread();
          Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(inputForm);
        } else {
          bookmarksOpen=true;
          bookmarkIndex=0;
        }
      }
      if (!m_inputReseted && bookmarksOpen && currentKey==FIRE){
        bookmarksOpen=false;
        consumeInput();
        if (bookmarkIndex==0){
          stopMusic();
          stopThread();
          Display.getDisplay(LadyKillerMIDP.midlet).setCurrent(inputForm);
        } else {
          String text="";
          if (qts[70+bookmarkIndex]==1){
            String site=labelTexts[12];
            if (orders[0]>0){
              text=site+" "+labelTexts[28];
              substate=1;
            } else {
              text=site+" "+labelTexts[13];
              currentScene=2;
              substate=2;
            }
          } else if (qts[70+bookmarkIndex]==2){
            String site=labelTexts[15];
            if (orders[1]>0){
              text=site+" "+labelTexts[28];
              substate=1;
            } else {
              text=site+" "+labelTexts[16];
              currentScene=2;
              substate=3;
            }
          } else if (qts[70+bookmarkIndex]==3){
            String site=labelTexts[18];
            if (orders[2]>0){
              text=site+" "+labelTexts[28];
              substate=1;
            } else {
              text=site+" "+labelTexts[19];
              currentScene=2;
              substate=4;
            }
          } else if (qts[70+bookmarkIndex]==4){
            String site=labelTexts[21];
            if (orders[3]>0){
              text=site+" "+labelTexts[23+items[3]]+". "+labelTexts[29];
              substate=1;
            } else {
              // delivery a week ahead, moved off the weekend
              deliveryDay=day+7;
              if (day%7==6) deliveryDay--;
              else if (day%7==0) deliveryDay-=2;
              text=site+" "+labelTexts[23+items[3]]+". "+labelTexts[22];
              currentScene=2;
              substate=5;
            }
          }
          wrapText(text);
        }
      }

      // The page text is drawn into i_temp only when m_drawMenu is set, which scrolling does;
      // other frames reuse the cached image.
      if (m_drawMenu){
        clearMenuImage();
        i_temp_g.setColor(0,0,0);
        for (int i=0; i<m_visibleLines; i++)
          i_temp_g.drawString(m_sMenu[i+m_menuScroll],1,i*16,0);
        if (m_menuSize>10){
          i_temp_g.setColor(192,192,255);
          i_temp_g.fillRect(167,0,3,160);
          i_temp_g.setColor(64,64,255);
          // The thumb starts at m_menuScroll*m_scrollStep and is ten steps tall plus
          // m_scrollRemainder.
          i_temp_g.fillRect(167,m_menuScroll*m_scrollStep,3,10*m_scrollStep+m_scrollRemainder);
        }
        m_drawMenu=false;
      }

      g.drawImage(i_temp,3,38,0);
      g.setColor(0,0,0);
      g.drawRect(3,16,169,17);

      if (bookmarksOpen){
        int i;
        // && binds tighter than ||, so row 0 (the typed-address entry) is always drawn even when
        // qts[70] is 0; later rows stop at the first zero slot, and at most five rows appear.
        for (i=0; i<5 && qts[70+i]!=0 || i==0; i++){
          if (i==bookmarkIndex) g.setColor(196,196,196);
          else g.setColor(255,255,255);
          g.fillRect(3,17+i*16,169,17);
          g.setColor(0,0,0);
          if (i==0) g.drawString("http://",6,17+i*16,0);
          else if (qts[70+i]==1) g.drawString(labelTexts[11],6,17+i*16,0);
          else if (qts[70+i]==2) g.drawString(labelTexts[14],6,17+i*16,0);
          else if (qts[70+i]==3) g.drawString(labelTexts[17],6,17+i*16,0);
          else if (qts[70+i]==4) g.drawString(labelTexts[20],6,17+i*16,0);
        }
        // i leaves the loop as the number of rows drawn, so the frame fits the list: three rows
        // give a height of 1+3*16 = 49.
        g.drawRect(3,16,169,1+i*16);
      } else {
        // The address text alternates between black and grey, two ticks each.
        if (timer%4<2) g.setColor(0,0,0); else g.setColor(160,160,160);
        g.drawString(sUrl,6,17,0);
      }

      g.setColor(0,0,0);
      // While an order awaits confirmation, the soft key labels change and the method returns
      // before the default back label is drawn.
      if (!bookmarksOpen && substate>=2 && substate<=5){
        // right soft key cancels the pending order
        if (!m_inputReseted && lastKeyCode==-7){
          consumeInput();
          deliveryDay=0;
          currentScene=0;
          substate=1;
          wrapText(labelTexts[31]);
        }
        g.drawString(labelTexts[32],2,203,0);
        g.drawString(labelTexts[33],175-font.stringWidth(labelTexts[33]),203,0);
        return;
      }
      g.drawString(labelTexts[4],2,203,0);
    }

}
