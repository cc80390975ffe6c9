/*
 * Runs one turn-based battle between the player's creature and a generated opponent as a state
 * machine held in stage, which three methods drive: updateState moves it forward on timers and
 * pattern-matcher results, onKeyPressed feeds digit and menu keys to the matcher, and paint draws
 * the health, energy and timer displays for the current stage. Each round, the side whose turn it
 * is must key a random digit pattern within timeLimit. Or, after the pound key, it can pick an
 * option from the dial, which calls applyChoice. computeDamage turns the match progress into
 * stamina loss. startBattle must run before anything else, because it takes the parent snapshots
 * that the energy bar, the level-up step and commitBattle all read. When a stamina drops below 5
 * the battle ends, and key -7 then commits the result and leaves through switchPhase.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class BattleScene
{
  ArenaCanvas canvas;
  
  /**
   * Current battle state. updateState moves it 1 to 2 to 13 to 4 to 3 to 6 to 7 and back to 1 for
   * each round. 9 and 10 are the dial-choice path, 11 and 12 lead into 3, 8 and 14 are end
   * screens, and 0 is set on leaving.
   */
  byte stage;
  
  /**
   * Time allowed for the pattern, in milliseconds. startRound always keeps it in the range
   * 300..1500 and a multiple of 100.
   */
  int timeLimit;
  
  boolean blinkVisible;
  
  boolean timerActive;
  
  /**
   * Red and green parts of the timer dial colour, derived from sweepAngle so that the dial goes
   * from green through yellow to red.
   */
  int redChannel;
  
  int greenChannel;
  
  /**
   * Part of the timer dial that is filled, in degrees from 0 to 360.
   */
  int sweepAngle;
  
  int holdAngle;
  
  /**
   * True on the turn in which opponentStamina is the target, and false when playerStamina is. It
   * also chooses between the trait and skill option lists.
   */
  boolean isPlayerTurn;
  
  /**
   * The last computed hit. paint shows it in stage 7, and both the hit sprites and the fallback
   * handling test it against 5.
   */
  int damage;
  
  /**
   * Flat amount that computeDamage takes off each opponent hit. startBattle sets it back to 0.
   */
  int damageReduction;
  
  /**
   * Bar widths in pixels out of 73. Each is 73 * current / maximum, so 30 of 60 gives 36.
   */
  int energyBarWidth;
  
  int playerBarWidth;
  
  int opponentBarWidth;
  
  /**
   * Set once a digit key arrives after the matcher's minimum interval. From then on paint stops
   * advancing the sweep and the shown digit.
   */
  boolean inputStarted;
  
  int elapsed;
  
  String displayText;
  
  Creature player;
  
  Creature opponent;
  
  boolean needsRefresh;
  
  int extraCount;
  
  /**
   * Stamina counters for the current battle. They start at each creature's health stat, and any
   * value below 5 is forced to 0 and ends the battle.
   */
  int opponentStamina;
  
  int playerStamina;
  
  /**
   * Match progress taken from the pattern matcher, read as a percentage. applyFallbackAttack
   * forces it to 100.
   */
  int progressLevel;
  
  /**
   * Running totals of matched and attempted digits across the battle. Their ratio scales the
   * experience gained from a win.
   */
  int totalCorrect;
  
  int actionCount;
  
  boolean bonusActive;
  
  /**
   * Energy regained at the start of each later round. It begins at the player's stats[0] and can
   * grow through the +10% option.
   */
  int energyRegen;
  
  byte coinFlip;
  
  boolean leveledUp;
  
  int selectedOption;
  
  /**
   * Game time at which the current timed stage began. updateState measures its 2000 ms and
   * timeLimit/2 waits from it.
   */
  long stateStartTime;
  
  boolean showMessage;
  
  int totalRounds;
  
  public BattleScene(ArenaCanvas canvas)
  {
    // damage -1 and selectedOption -2 mark no value yet. During play, selectedOption -1
    // means the choice menu is open and 0 or above is the chosen option.
    this.damage = -1;
    this.damageReduction = 0;
    this.redChannel = 0;
    this.greenChannel = 255;
    this.sweepAngle = 0;
    this.holdAngle = 0;
    this.elapsed = 0;
    this.extraCount = 0;
    this.inputStarted = false;
    this.timerActive = false;
    this.bonusActive = false;
    this.selectedOption = -2;
    this.needsRefresh = true;
    
    this.canvas = canvas;
  }
  
  /**
   * Draws the battle for the current stage. It reads fields that updateState and onKeyPressed keep
   * up to date, and it writes only the timer fields: elapsed, sweepAngle, displayText, the colour
   * channels, timerActive and bonusActive. Any exception stops the drawing for this frame.
   */
  public void paint(Graphics g)
  {
    try
    {
      this.player.paintSprite(g, -10, 110, 0, this.canvas.animationStep);
      
      this.opponent.paintSprite(g, 35, 110, 0, this.canvas.animationStep);
      




      // Player health bar. A grey background at the full 73 pixels, a fill of playerBarWidth, then
      // an outline drawn over both.
      g.setColor(12500670);
      g.fillRect(5, 26, 73, 6);
      g.setColor(7229470);
      g.fillRect(5, 26, this.playerBarWidth, 6);
      g.setColor(0);
      g.drawRect(5, 26, 73, 6);
      







      // The energy strip starts at y 31, so it overlaps the last row of the health bar above it.
      g.setColor(15790320);
      g.fillRect(5, 31, this.energyBarWidth, 3);
      g.setColor(0);
      g.drawRect(5, 31, 73, 3);
      



      g.setColor(12500670);
      g.fillRect(98, 26, 73, 6);
      g.setColor(7229470);
      g.fillRect(98, 26, this.opponentBarWidth, 6);
      g.setColor(0);
      g.drawRect(98, 26, 73, 6);
      


      if (this.stage == 1) {
        if (this.isPlayerTurn) {
          canvas.drawShadowText(g, this.canvas.getText(63), 88, 48, Graphics.TOP | Graphics.HCENTER, 16744576);
        }
        else {
          canvas.drawShadowText(g, this.canvas.getText(64), 88, 48, Graphics.TOP | Graphics.HCENTER, 16744576);
        }
      }
      
      if (this.stage == 1) {
        this.blinkVisible = false;
        // Visible for the first 600 ms of each 1000 ms of game time, giving a blink.
        if (this.canvas.gameTime % 1000L < 600L) this.blinkVisible = true;
        if (this.blinkVisible) {
          this.canvas.drawText(g, this.canvas.getText(65), 88, 64, Graphics.TOP | Graphics.HCENTER, 16744576);
        }
      }
      
      if ((this.stage == 2) || (this.stage == 13) || (this.stage == 10)) {
        if ((this.canvas.patternMatcher.active) || (this.canvas.patternMatcher.multiMode)) {
          // Time since the matcher's last event, less its minimum interval. A negative value means
          // the next input window has not opened yet.
          this.elapsed = (int)(this.canvas.gameTime - this.canvas.patternMatcher.lastTime);
          this.elapsed -= this.canvas.patternMatcher.minInterval;
          if ((this.elapsed >= 0) && (this.elapsed <= this.timeLimit) && (!this.inputStarted)) {
            // Worked example: with timeLimit 800 and elapsed 200 the sweep is 200 * 360 / 800 = 90
            // degrees.
            this.sweepAngle = (this.elapsed * 360 / this.timeLimit);
            if (this.canvas.patternMatcher.active) { this.displayText = (this.canvas.patternMatcher.pattern[this.canvas.patternMatcher.position] + "");
            } else {
              this.displayText = "?";
            }
          }
          // The grace window is capped at 800 ms, matching the tlim passed to patternMatcher.start.
          int timeout = this.timeLimit;
          if (this.timeLimit > 800) { timeout = 800;
          }
          // With timeout 800, any elapsed in -400..-1 hides and resets the dial. A value below
          // -400 does so only while the matcher is still at position 0, and any other value keeps
          // the dial shown.
          if (((this.elapsed < -(timeout >> 1)) && (canvas.patternMatcher.position == 0)) || (
            (this.elapsed < 0) && (this.elapsed >= -(timeout >> 1)))) {
            this.inputStarted = false;
            this.canvas.patternMatcher.mismatched = false;
            this.sweepAngle = 0;
            this.holdAngle = 0;
            this.timerActive = false;
            this.bonusActive = false;
          } else {
            this.timerActive = true;
            if (this.canvas.patternMatcher.timedOut) { this.bonusActive = true;
            }
          }
        }
        
        if (this.timerActive) {
          // A running timer stops at 340 degrees, so that only a mismatch, a timeout or the bonus
          // flag fills the whole circle.
          if (this.sweepAngle > 340) { this.sweepAngle = 340;
          }
          if (this.canvas.patternMatcher.mismatched) { this.sweepAngle = 360;
          }
          if ((this.canvas.patternMatcher.timedOut) && (this.elapsed > 0)) { this.sweepAngle = 360;
          }
          if (this.bonusActive) { this.sweepAngle = 360;
          }
          // Worked example: 90 degrees gives red 127 and green 255, a yellow-green, and 270
          // degrees gives red 255 and green 127, an orange.
          if (this.sweepAngle <= 180) {
            this.redChannel = (255 * this.sweepAngle / 180);
            this.greenChannel = 255;
          }
          else {
            this.redChannel = 255;
            this.greenChannel = (255 - 255 * (this.sweepAngle - 180) / 180);
          }
          
          g.setColor(16448215);
          g.fillArc(73, 72, 30, 30, 0, 360);
          g.setColor(this.redChannel, this.greenChannel, 0);
          // The arc starts at 90 - sweepAngle and runs counterclockwise for sweepAngle degrees, so
          // it always ends at twelve o'clock. The filled part therefore grows clockwise from the
          // top.
          if (this.sweepAngle != 0) g.fillArc(73, 72, 30, 30, 90 - this.sweepAngle, this.sweepAngle);
          g.setColor(0);
          g.drawArc(73, 72, 30, 30, 0, 360);
          



          g.setColor(0);
          g.drawString(this.displayText, 88, 78, Graphics.TOP | Graphics.HCENTER);
        }
      }
      
      if (this.stage == 7) {
        // The box colour has three bands by progressLevel: above 74, 50..74, and 49 or less.
        if (this.progressLevel > 74) g.setColor(16744576);
        else if (this.progressLevel > 49) { g.setColor(16750848);
        } else { g.setColor(8454016);
        }
        String text = this.canvas.getText(73) + " " + this.damage;
        int barWidth = this.canvas.font.substringWidth(text, 0, text.length()) + 4;
        if (this.isPlayerTurn) {
          // The box x is the text centre minus half the box width, so the box is centred on the
          // text. That is x 117 on the player's turn and 59 otherwise.
          g.fillRect(132 - (barWidth >> 1) - 15, 92, barWidth, 20);
          g.setColor(16777215);
          g.drawString(text, 117, 94, Graphics.TOP | Graphics.HCENTER);
        }
        else {
          g.fillRect(44 - (barWidth >> 1) + 15, 92, barWidth, 20);
          g.setColor(16777215);
          g.drawString(text, 59, 94, Graphics.TOP | Graphics.HCENTER);
        }
      }
      
      if (this.stage == 8) {
        if (this.playerStamina < 5) {
          canvas.drawText(g, this.canvas.getText(66), 88, 60, Graphics.TOP | Graphics.HCENTER, 16744576); }
        if (this.opponentStamina < 5) {
          String text = this.canvas.getText(67);
          // In mode 0 the win text also shows the points gained in this battle, found as the
          // current points minus the snapshot taken in startBattle.
          if (this.canvas.mode == 0) { text = text + "^" + (player.stats[Creature.ATTR_POINTS] - player.parent.stats[Creature.ATTR_POINTS]) + this.canvas.getText(68);
          }
          canvas.drawText(g, text, 88, 72, Graphics.TOP | Graphics.HCENTER, 16744576);
        }
      }
      

      if (this.stage == 9) {
        this.blinkVisible = false;
        if (this.canvas.gameTime % 1000L < 600L) this.blinkVisible = true;
        if (this.blinkVisible) {
          canvas.drawShadowText(g, this.canvas.getText(22), 88, 48, Graphics.TOP | Graphics.HCENTER, 16744576);
        }
      }
      

      // Shows the chosen option's name once a choice is made, unless a level-up message owns that
      // spot.
      if ((this.selectedOption >= 0) && (!this.leveledUp))
      {
        if (this.isPlayerTurn) {
          canvas.drawShadowText(g, Dial.labels[this.selectedOption], 88, 48, Graphics.TOP | Graphics.HCENTER, 16744576);
        }
        else {
          canvas.drawShadowText(g, Dial.altLabels[this.selectedOption], 88, 48, Graphics.TOP | Graphics.HCENTER, 16744576);
        }
        
        if (this.stage == 7) {
          if (this.player.effectText != null) this.canvas.drawText(g, this.player.effectText, 3, 72, Graphics.TOP | Graphics.LEFT, 16777215);
          if (this.opponent.effectText != null) { this.canvas.drawText(g, this.opponent.effectText, 173, 72, Graphics.TOP | Graphics.RIGHT, 16777215);
          }
        }
      }
      if (this.stage == 7) {
        if (this.showMessage) {
          this.canvas.drawText(g, this.canvas.getText(69) + " " + this.canvas.getText(76), 88, 48, Graphics.TOP | Graphics.HCENTER, 16744576);
        }
        // selectedOption -2 means no dial choice was made this round, so this message only covers
        // a pattern turn that the matcher ended as given up.
        if ((this.selectedOption == -2) && (this.canvas.patternMatcher.gaveUp)) {
          if (this.isPlayerTurn) {
            this.canvas.drawText(g, this.canvas.getText(63) + " " + this.canvas.getText(76), 88, 48, Graphics.TOP | Graphics.HCENTER, 16744576);
          }
          else {
            this.canvas.drawText(g, this.canvas.getText(64) + " " + this.canvas.getText(76), 88, 48, Graphics.TOP | Graphics.HCENTER, 16744576);
          }
        }
      }
      // leveledUp is set only after a win, so this message appears only on the win screen.
      if ((this.stage == 8) && 
        (this.leveledUp)) this.canvas.drawShadowText(g, this.canvas.getText(70) + " " + player.stats[0] + " " + this.canvas.getText(71), 88, 48, Graphics.TOP | Graphics.HCENTER, 16744576);
      if (this.stage == 14) {
        if ((player.stats[0] == 15) && (this.leveledUp)) {
          this.canvas.drawText(g, this.canvas.getText(122), 88, 86, Graphics.TOP | Graphics.HCENTER, 16744576);
        }
        
      }
    }
    catch (Exception e) {}
  }
  
  /**
   * Sets damage and takes it off the target's stamina. On the player's turn the opponent loses
   * stamina, and on the other turn the player does. The hit grows as progressLevel drops on the
   * player's turn and as it rises on the other turn. Callers clamp the stamina themselves
   * afterwards.
   */
  public void computeDamage()
  {
    this.damage = 0;
    if (this.isPlayerTurn) {
      if (!this.canvas.patternMatcher.gaveUp) {
        // Starts at 0 or 1. If the player gave up, the damage stays 0 and no stamina is lost.
        this.damage = (randomUpTo(2) - 1);
        byte roll;
         // The levels fall into three bands. In 0..50 the roll adds 7 in 20% of cases and 9
         // otherwise. In 51..75 it adds 9, 7 or 5 in 10%, 50% and 40% of cases. Above 75 it adds 7
         // in 20% of cases and 5 otherwise.
         if (this.progressLevel <= 50) {
          if (randomUpTo(100) <= 20) this.damage += 7; else this.damage += 9;
        }
        else if (this.progressLevel <= 75) {
          roll = randomUpTo(100);
          if (roll <= 10) { this.damage += 9;
          } else { if (roll <= 60) { this.damage += 7;
            } else this.damage += 5;
          }
        } else if (randomUpTo(100) <= 20) { this.damage += 7;
        } else { this.damage += 5;
        }
        

        // Because - binds tighter than >>, this is (vigor - 8) >> 2. Vigor 16 adds 2, and vigor 5
        // gives -3 >> 2, which is -1.
        this.damage += (player.stats[Creature.ATTR_VIGOR] - 8 >> 2);
        this.opponentStamina -= this.damage;
      }
      
    }
    else {
      // The multiplier sets the width of the random range: 6 below level 50, 5 for 50..74 and 4
      // from 75 up.
      int multiplier = 6;
      if (this.progressLevel >= 75) multiplier = 4; else
        if (this.progressLevel >= 50) { multiplier = 5;
        }
      
      if ((!this.canvas.patternMatcher.timedOut) && (!this.canvas.patternMatcher.mismatched)) {
        switch (opponent.tier) {
        // Worked example: tier 0 with stats[0] at most 8 and multiplier 6 gives 4..9. Tier 2
        // doubles the roll, so the same multiplier gives 4..14 at its lowest band.
        case 0: if (opponent.stats[0] <= 8) { this.damage = (randomUpTo(multiplier) + 3);
          } else if (opponent.stats[0] <= 11) { this.damage = (randomUpTo(multiplier) + 4);
          } else if (opponent.stats[0] <= 13) { this.damage = (randomUpTo(multiplier) + 5);
          } else this.damage = (randomUpTo(multiplier) + 6);
          break;
        case 1: if (opponent.stats[0] <= 6) { this.damage = (randomUpTo(multiplier) + 3);
          } else if (opponent.stats[0] <= 10) { this.damage = (randomUpTo(multiplier) + 4);
          } else if (opponent.stats[0] <= 13) { this.damage = (randomUpTo(multiplier) + 5);
          } else this.damage = (randomUpTo(multiplier) + 6);
          break;
        case 2: if (opponent.stats[0] <= 6) { this.damage = (2 * randomUpTo(multiplier) + 2);
          } else if (opponent.stats[0] <= 10) { this.damage = (2 * randomUpTo(multiplier) + 3);
          } else if (opponent.stats[0] <= 13) { this.damage = (2 * randomUpTo(multiplier) + 4);
          } else {
            this.damage = (2 * randomUpTo(multiplier) + 5);
          }
          break; }
      } else {
        // After a timeout or mismatch the roll is replaced by a fixed value, multiplier + offset,
        // one above the top of the random range for tiers 0 and 1. A tier outside 0..2 leaves the
        // damage at 0.
        switch (opponent.tier) {
        case 0: if (opponent.stats[0] <= 8) { this.damage = (multiplier + 4);
          } else if (opponent.stats[0] <= 11) { this.damage = (multiplier + 5);
          } else if (opponent.stats[0] <= 13) { this.damage = (multiplier + 6);
          } else this.damage = (multiplier + 7);
          break;
        case 1: if (opponent.stats[0] <= 6) { this.damage = (multiplier + 4);
          } else if (opponent.stats[0] <= 10) { this.damage = (multiplier + 5);
          } else if (opponent.stats[0] <= 13) { this.damage = (multiplier + 6);
          } else this.damage = (multiplier + 7);
          break;
        // For tier 2 the fixed value is also one above its random top. With multiplier 6 the roll
        // tops out at 14, and the fixed value is 15.
        case 2: if (opponent.stats[0] <= 6) { this.damage = (2 * multiplier + 3);
          } else if (opponent.stats[0] <= 10) { this.damage = (2 * multiplier + 4);
          } else if (opponent.stats[0] <= 13) { this.damage = (2 * multiplier + 5);
          } else {
            this.damage = (2 * multiplier + 6);
          }
          break; }
      }
      // The reduction can take damage down to 0 but never below it.
      if (this.damage >= this.damageReduction) this.damage -= this.damageReduction; else this.damage = 0;
      if ((!this.isPlayerTurn) && (this.selectedOption == 5)) {
        // isPlayerTurn is always false in this branch, so only selectedOption 5 picks this table.
        // A level of 45 or less scales the damage by 7/5 (10 becomes 14) and the next test keeps
        // it. 66..80 halves it and above 80 zeroes it.
        if (this.progressLevel <= 45) this.damage = (this.damage * 7 / 5);
        if (this.progressLevel <= 65) { this.damage = this.damage;
        }
        else if (this.progressLevel <= 80) { this.damage /= 2;
        } else this.damage = 0; }
      else {
        // This is the inverse table. A level of 45 or less zeroes the damage, and the next test
        // halves zero. 46..65 halves it, 66..80 keeps it, and above 80 scales it by 7/5.
        if (this.progressLevel <= 45) this.damage = 0;
        if (this.progressLevel <= 65) { this.damage /= 2;
        }
        else if (this.progressLevel <= 80) { this.damage = this.damage;
        } else this.damage = (this.damage * 7 / 5);
      }
      this.playerStamina -= this.damage;
    }
  }
  
  /**
   * Ends the battle by folding the battle copy back into the saved creature, then saves. It sets
   * loading first, and switchPhase(0) is the path that clears it again.
   */
  public void commitBattle()
  {
    this.canvas.loading = true;
    
    // In mode 0 only the level and points carried out of battle survive. They are copied into the
    // snapshot, and then the whole snapshot is copied back, which discards every other stat change
    // made by effects during the fight.
    if (this.canvas.mode == 0) {
      this.player.parent.stats[0] = this.player.stats[0];
      this.player.parent.stats[Creature.ATTR_POINTS] = this.player.stats[Creature.ATTR_POINTS];
      for (int i = 0; i < this.player.stats.length; i++) this.player.stats[i] = this.player.parent.stats[i];
    } else {
      // Inserting the snapshot at the battle copy's index pushes the copy one place right, and
      // removing the copy then leaves the snapshot at the original position.
      this.canvas.units.insertElementAt(this.player.parent, this.canvas.units.indexOf(this.player));
      this.canvas.units.removeElement(this.player);
      this.player = this.player.parent;
    }
    this.canvas.saveGame();
  }
  
  /**
   * Returns a number from 1 to max. For example, randomUpTo(6) - 6 gives -5..0, and randomUpTo(2)
   * - 1 gives 0 or 1.
   */
  public byte randomUpTo(int max)
  {
    return (byte)(Math.abs(this.canvas.random.nextInt()) % max + 1);
  }
  
  /**
   * Sets up a new battle. player and opponent must already be assigned, and the turn order is
   * decided by startRound(true) at the end.
   */
  public void startBattle() {
    this.energyBarWidth = (this.playerBarWidth = this.opponentBarWidth = 73);
    
    this.opponentStamina = this.opponent.stats[Creature.ATTR_HEALTH];
    this.playerStamina = this.player.stats[Creature.ATTR_HEALTH];
    this.player.stats[Creature.ATTR_ENERGY] = this.player.getStat(Creature.ATTR_ENERGY);
    this.damageReduction = 0;
    
    // The snapshots must be taken after stats[2] is recomputed above. parent.stats[2] serves as
    // the energy maximum and divisor for the energy bar, and commitBattle restores from these
    // copies.
    this.player.parent = this.player.copy();
    this.opponent.parent = this.opponent.copy();
    
    this.player.effects.removeAllElements();
    this.opponent.effects.removeAllElements();
    
    this.stage = 1;
    // A streak counter of 3 has already been turned into a rank change by switchPhase, so it
    // starts over for this battle.
    if (this.player.winStreak == 3) this.player.winStreak = 0;
    if (this.player.lossStreak == 3) { this.player.lossStreak = 0;
    }
    // Each round's energy regain starts equal to the player's stats[0].
    this.energyRegen = this.player.stats[0];
    this.leveledUp = false;
    this.selectedOption = -2;
    this.canvas.patternMatcher.maxErrors = 1;
    
    startRound(true);
  }
  
  /**
   * Handles one key during battle. Digit keys go to the pattern matcher, and in dial mode a choice
   * is checked and applied. Pound opens the dial, and key -7 leaves a finished battle. It always
   * returns 0, and exceptions are swallowed.
   */
  public byte onKeyPressed(int keyPressed)
  {
    try
    {
      if ((this.canvas.patternMatcher.active) || (this.canvas.patternMatcher.multiMode)) {
        if ((keyPressed >= Canvas.KEY_NUM0) && (keyPressed <= Canvas.KEY_NUM9)) {
          // The key counts as input only once the matcher's minimum interval since its last event
          // has passed. Earlier presses still reach onDigit but leave the dial running.
          if (this.canvas.gameTime >= this.canvas.patternMatcher.lastTime + this.canvas.patternMatcher.minInterval) this.inputStarted = true;
        }
        this.canvas.editing = 1;
        if (this.canvas.patternMatcher.active) this.canvas.patternMatcher.onDigit(keyPressed, this.canvas.gameTime);
      }
      if (this.canvas.patternMatcher.multiMode) {
        this.selectedOption = -1;
        this.canvas.editing = 1;
        byte selection = this.canvas.patternMatcher.onMultiDigit(keyPressed, this.canvas.gameTime);
        if (selection >= 0) {
          if (this.isPlayerTurn) {
            // A choice is refused, becoming -1, when current energy is below its cost or the
            // option is not owned. On the player's turn that means traits, otherwise skills.
            if ((this.player.stats[Creature.ATTR_ENERGY] < Dial.energyCosts[selection]) || 
              (this.player.traits[selection] == 0)) { selection = -1;
            }
          }
          else if ((this.player.stats[Creature.ATTR_ENERGY] < Dial.altEnergyCosts[selection]) || 
            (this.player.skills[selection] == 0)) selection = -1;
        }
        if (selection >= 0)
        {
          this.stage = 11;
          this.selectedOption = selection;
          this.stateStartTime = this.canvas.gameTime;
          
          // In dial mode, progress comes from getPatternProgress, and the matcher's position is
          // added to both totals as both attempted and correct.
          this.progressLevel = this.canvas.patternMatcher.getPatternProgress();
          this.actionCount += this.canvas.patternMatcher.position;
          this.totalCorrect += this.canvas.patternMatcher.position;
          
          // Applied first, so that the hit sprites below see the damage it deals.
          applyChoice(this.isPlayerTurn, this.selectedOption);
          if (this.isPlayerTurn) {
            if (selection == 0) player.loadSprites((byte)8, (byte)-1, 65536, "san", 2, false);
            if (selection == 1) { player.loadSprites((byte)0, (byte)-1, 0, "s0", 1, false);
              player.loadSprites((byte)9, (byte)-1, 65536, "saf", 1, true);
            }
            if (selection == 2) player.loadSprites((byte)10, (byte)-1, 131072, "saw", 3, false);
            if (selection == 3) player.loadSprites((byte)11, (byte)-1, 65536, "sas", 2, false);
            if (selection == 4) player.loadSprites((byte)12, (byte)-1, 65536, "sab", 2, false);
            if (selection == 5) player.loadSprites((byte)13, (byte)-1, 131072, "sah", 4, false);
            // The coin picks the opponent's reaction sprite pair, and a hit below 5 picks the
            // lighter of the two.
            this.coinFlip = ((byte)(Math.abs(this.canvas.random.nextInt()) % 2));
            opponent.loadSprites((byte)0, opponent.tier, 0, "s0", 1, false);
            if (this.coinFlip == 0) { if (this.damage < 5) opponent.loadSprites((byte)4, opponent.tier, 65536, "pk", 1, true); else
                opponent.loadSprites((byte)6, opponent.tier, 65536, "hk", 1, true);
            }
            if (this.coinFlip == 1) if (this.damage < 5) opponent.loadSprites((byte)3, opponent.tier, 65536, "pb", 1, true); else {
              opponent.loadSprites((byte)5, opponent.tier, 65536, "hb", 1, true);
            }
            this.player.stats[Creature.ATTR_ENERGY] -= Dial.energyCosts[this.selectedOption];
            if (this.player.stats[Creature.ATTR_ENERGY] < 0) this.player.stats[Creature.ATTR_ENERGY] = 0;
            // The new width is measured against the energy in the startBattle snapshot. For
            // example, 45 left of 60 gives 56.
            this.energyBarWidth = (73 * this.player.stats[Creature.ATTR_ENERGY] / this.player.parent.stats[Creature.ATTR_ENERGY]);
          }
          else {
            if (selection == 0) player.loadSprites((byte)14, (byte)-1, 65536, "spp", 2, false);
            if (selection == 1) player.loadSprites((byte)15, (byte)-1, 65536, "spa", 2, false);
            if (selection == 2) player.loadSprites((byte)16, (byte)-1, 65536, "spm", 2, false);
            if (selection == 3) { player.loadSprites((byte)0, (byte)-1, 0, "s0", 1, false);
              player.loadSprites((byte)17, (byte)-1, 65536, "spd", 1, true);
            }
            if (selection == 4) player.loadSprites((byte)18, (byte)-1, 65536, "spb", 2, false);
            if (selection == 5) player.loadSprites((byte)19, (byte)-1, 262144, "spw", 5, false);
            if ((byte)(Math.abs(this.canvas.random.nextInt()) % 2) == 0) { opponent.loadSprites((byte)2, opponent.tier, 65536, "k", 2, false);
            } else opponent.loadSprites((byte)1, opponent.tier, 65536, "b", 2, false);
            this.player.stats[Creature.ATTR_ENERGY] -= Dial.altEnergyCosts[this.selectedOption];
            if (this.player.stats[Creature.ATTR_ENERGY] < 0) this.player.stats[Creature.ATTR_ENERGY] = 0;
            this.energyBarWidth = (73 * this.player.stats[Creature.ATTR_ENERGY] / this.player.parent.stats[Creature.ATTR_ENERGY]);
          }
        }
        // A result of -1, whether returned by onMultiDigit or set by the checks above, ends the
        // turn with applyFallbackAttack. That costs 20 energy, and on the opponent's turn it also
        // deals a hit.
        if (selection == -1) {
          this.stage = 12;
          this.progressLevel = 100;
          applyFallbackAttack();
        }
      }
      // Stage 11 lasts only until this point, so a successful choice goes straight to stage 3, the
      // animation wait, with a fresh start time.
      if (this.stage == 11) {
        this.stage = 3;
        this.stateStartTime = this.canvas.gameTime;
      }
      
      // The dial can open only before the animation stages, that is in stages 0..2, and only if
      // the current side has at least one trait or skill.
      if ((keyPressed == Canvas.KEY_POUND) && (this.stage < 3) && (((this.canvas.traitCount > 0) && (this.isPlayerTurn)) || (
        (this.canvas.skillCount > 0) && (!this.isPlayerTurn)))) {
        this.stage = 9;
        this.player.effectText = null;
        this.opponent.effectText = null;
        this.displayText = "?";
        this.stateStartTime = this.canvas.gameTime;
      }
      
      if (keyPressed == -7) {
        // This is tested before stage 8, so a press on the level-15 screen commits and returns to
        // the main menu. switchPhase then sets stage to 0, so the stage 8 branch below does not
        // also run.
        if (this.stage == 14) {
          commitBattle(); this.canvas.playMusic(1); switchPhase((byte)0);
        }
        if (this.stage == 8) {
          // Reaching level 15 with a level-up shows the extra stage 14 screen first. Every other
          // result commits and goes back to the arena menu.
          if ((this.player.stats[0] == 15) && (this.leveledUp) && (this.stage != 14)) { this.stage = 14;
          }
          else {
            commitBattle();
            this.canvas.playMusic(1);switchPhase((byte)1);
          }
        }
      }
    } catch (Exception e) {}
    return 0;
  }
  
  /**
   * Applies dial option action for the side given by isPlayer. It may add timed stat effects, call
   * computeDamage and set the effect texts that paint shows in stage 7. It then clamps stats and
   * player stamina for both sides.
   */
  public void applyChoice(boolean isPlayer, int action) {
    if (isPlayer) {
      switch (action) {
      case 0:
        this.opponent.effects.addElement(new TimedKey(Creature.ATTR_ATTACK, -1, (byte)-1));
        this.opponent.effects.addElement(new TimedKey(Creature.ATTR_PARRY, -1, (byte)-1));
        this.player.effectText = null;
        this.opponent.effectText = (this.canvas.getText(53) + " -1^" + this.canvas.getText(54) + " -1");
        break;
      
      case 1: this.opponent.effects.addElement(new TimedKey(Creature.ATTR_PARRY, -6, (byte)1));
        this.player.effectText = null;
        this.opponent.effectText = (this.canvas.getText(54) + " -6");
        break;
      
      // computeDamage has already taken the base damage from opponentStamina. This adds 5 more to
      // both the shown value and the damage.
      case 2: computeDamage();
        this.damage += 5;
        this.opponentStamina -= 5;
        if (this.opponentStamina < 5) { this.opponentStamina = 0;
        }
        this.player.effectText = (this.canvas.getText(73) + " +5");
        this.opponent.effectText = null;
        break;
      
      case 3: computeDamage();
        if (this.opponentStamina < 5) { this.opponentStamina = 0;
        }
        this.opponent.effects.addElement(new TimedKey(Creature.ATTR_ATTACK, -4, (byte)-1));
        this.player.effectText = null;
        this.opponent.effectText = (this.canvas.getText(53) + " -4");
        break;
      
      case 4: computeDamage();
        // This refunds up to 3 of the damage computeDamage just dealt, without letting damage
        // go negative.
        if (this.damage >= 3) {
          this.opponentStamina += 3;
          this.damage -= 3;
        }
        else {
          this.opponentStamina += this.damage;
          this.damage -= this.damage;
        }
        if (this.opponentStamina < 5) { this.opponentStamina = 0;
        }
        this.opponent.effects.addElement(new TimedKey(Creature.ATTR_PARRY, -5, (byte)-1));
        this.player.effectText = null;
        this.opponent.effectText = (this.canvas.getText(54) + " -5^" + this.canvas.getText(73) + " -3");
        break;
      
      case 5: computeDamage();
        this.damage += 20;
        this.opponentStamina -= 20;
        if (this.opponentStamina < 5) { this.opponentStamina = 0;
        }
        this.player.effects.addElement(new TimedKey(Creature.ATTR_ATTACK, -8, (byte)1));
        this.player.effects.addElement(new TimedKey(Creature.ATTR_PARRY, -8, (byte)1));
        this.player.effectText = (this.canvas.getText(73) + " +20^" + this.canvas.getText(53) + " -8^" + this.canvas.getText(54) + " -8");
        this.opponent.effectText = null;
        
        break;
      }
    }
    else
    {
      switch (action) {
      case 0: this.opponent.effects.addElement(new TimedKey(Creature.ATTR_PARRY, -1, (byte)-1));
        this.player.effectText = null;
        this.opponent.effectText = (this.canvas.getText(54) + " -1");
        break;
      
      case 1: this.player.effects.addElement(new TimedKey(Creature.ATTR_ATTACK, 2, (byte)-1));
        this.player.effects.addElement(new TimedKey(Creature.ATTR_PARRY, 2, (byte)-1));
        this.player.effectText = (this.canvas.getText(53) + " +2^" + this.canvas.getText(54) + " +2");
        this.opponent.effectText = null;
        break;
      
      case 2: this.player.effects.addElement(new TimedKey(Creature.ATTR_ATTACK, 10, (byte)1));
        this.player.effectText = (this.canvas.getText(53) + " +10");
        this.opponent.effectText = null;
        break;
      
      case 3: this.player.effects.addElement(new TimedKey(Creature.ATTR_CHARM, 1, (byte)-1));
        // Integer growth of 10%. 12 becomes 13, but any value below 10 gains nothing.
        this.energyRegen += this.energyRegen * 10 / 100;
        this.player.effectText = (this.canvas.getText(59) + " +1^" + this.canvas.getText(74) + " +10%");
        this.opponent.effectText = null;
        break;
      
      case 4:
        // This tests the damage value left by earlier steps, and startRound resets it to 0 at the
        // start of each round.
        if (this.damage > 0) this.playerStamina++;
        // This accumulates across rounds until startBattle clears it, and computeDamage subtracts
        // it from the opponent's damage, never going below 0.
        this.damageReduction += 1;
        this.player.effectText = null;
        this.opponent.effectText = (this.canvas.getText(73) + " -1");
        break;
      
      case 5: computeDamage();
        this.opponentStamina -= this.damage;
        // computeDamage already took damage from playerStamina on this opponent turn. Adding
        // it back here cancels that hit and moves the same amount onto the opponent.
        this.playerStamina += this.damage;
        if (this.opponentStamina < 5) { this.opponentStamina = 0;
        }
        this.player.effectText = null;
        this.opponent.effectText = (this.canvas.getText(55) + " -" + this.damage);
        

        break;
      }
    }
    // Negative stats of both creatures are raised to 0. The loop uses the player's stats length
    // for both arrays.
    for (int i = 0; i < this.player.stats.length; i++) {
      if (this.player.stats[i] < 0) this.player.stats[i] = 0;
      if (this.opponent.stats[i] < 0) { this.opponent.stats[i] = 0;
      }
    }
    
    // Healing and refunds cannot lift stamina above the health stat.
    if (this.playerStamina > this.player.stats[Creature.ATTR_HEALTH]) this.playerStamina = this.player.stats[Creature.ATTR_HEALTH];
  }
  
  /**
   * Penalty turn used when no valid dial choice was made. It costs 20 energy and shows the message
   * paint draws from showMessage. On the opponent's turn it also runs computeDamage with progress
   * 100, so the multiplier is 4 and the table above 80 applies.
   */
  public void applyFallbackAttack()
  {
    this.showMessage = true;
    this.stateStartTime = this.canvas.gameTime;
    this.progressLevel = 100;
    if (!this.isPlayerTurn) {
      computeDamage();
      if (this.playerStamina < 5) { this.playerStamina = 0;
      }
      this.coinFlip = ((byte)(Math.abs(this.canvas.random.nextInt()) % 2));
      player.loadSprites((byte)0, (byte)-1, 0, "s0", 1, false);
      if (this.coinFlip == 0) {
        player.loadSprites((byte)6, (byte)-1, 65536, "hk", 1, true);
        opponent.loadSprites((byte)2, opponent.tier, 65536, "k", 2, false);
      }
      if (this.coinFlip == 1) {
        opponent.loadSprites((byte)1, opponent.tier, 65536, "b", 2, false);
        player.loadSprites((byte)5, (byte)-1, 65536, "hb", 1, true);
      }
      if (this.coinFlip == 0) { opponent.loadSprites((byte)2, opponent.tier, 65536, "k", 2, false);
      } else opponent.loadSprites((byte)1, opponent.tier, 65536, "b", 2, false);
    }
    this.player.stats[Creature.ATTR_ENERGY] -= 20;
    if (this.player.stats[Creature.ATTR_ENERGY] < 0) { this.player.stats[Creature.ATTR_ENERGY] = 0;
    }
    this.energyBarWidth = (73 * this.player.stats[Creature.ATTR_ENERGY] / this.player.parent.stats[Creature.ATTR_ENERGY]);
  }
  
  /**
   * Starts a round at stage 1 with a new time limit. On the first round a weighted roll picks who
   * starts. On later rounds the turn swaps, timed effects tick and energy regenerates.
   */
  public void startRound(boolean initialRound)
  {
    this.showMessage = false;
    this.selectedOption = -2;
    if (initialRound) {
      // Each weight gets a random -5..0 added. The player starts only on a strictly larger total,
      // so ties go to the opponent's side.
      if (this.player.stats[Creature.ATTR_WEIGHT] + (randomUpTo(6) - 6) > this.opponent.stats[Creature.ATTR_WEIGHT] + (randomUpTo(6) - 6)) this.isPlayerTurn = true; else {
        this.isPlayerTurn = false;
      }
    } else {
      this.isPlayerTurn = (!this.isPlayerTurn);
      
      this.player.applyEffects();
      this.opponent.applyEffects();
      // Effects are applied first, then energyRegen energy is regained, capped at the snapshot's
      // maximum.
      this.player.stats[Creature.ATTR_ENERGY] += this.energyRegen;
      if (this.player.stats[Creature.ATTR_ENERGY] > this.player.parent.stats[Creature.ATTR_ENERGY]) this.player.stats[Creature.ATTR_ENERGY] = this.player.parent.stats[Creature.ATTR_ENERGY];
      this.energyBarWidth = (73 * this.player.stats[Creature.ATTR_ENERGY] / this.player.parent.stats[Creature.ATTR_ENERGY]);
    }
    
    // Fixed-point: base time scaled by (1 + stat difference * 0.1)
    int base = 800;
    if (this.isPlayerTurn) {
      // On the player's turn the player's attack is matched against the opponent's parry. On the
      // other turn the player's parry is matched against the opponent's attack, so a higher own
      // stat gives more time.
      int diff = this.player.stats[Creature.ATTR_ATTACK] - this.opponent.stats[Creature.ATTR_PARRY];
      this.timeLimit = ArenaCanvas.fromFixed(ArenaCanvas.fixedMul(this.canvas.toFixed(base), 65536 + ArenaCanvas.fixedMul(this.canvas.toFixed(diff), 6553)));
    }
    else {
      int diff = this.player.stats[Creature.ATTR_PARRY] - this.opponent.stats[Creature.ATTR_ATTACK];
      
      this.timeLimit = ArenaCanvas.fromFixed(ArenaCanvas.fixedMul(this.canvas.toFixed(base), 65536 + ArenaCanvas.fixedMul(this.canvas.toFixed(diff), 6553)));
    }
    // Rounds up to the next multiple of 100, and a multiple itself also goes up. For example, a
    // diff of 2 gives about 960, which becomes 1000, while 800 becomes 900.
    this.timeLimit = ((this.timeLimit + 100) / 100 * 100);
    if (this.timeLimit < 300) this.timeLimit = 300;
    if (this.timeLimit > 1500) this.timeLimit = 1500;
    this.stateStartTime = this.canvas.gameTime;
    this.player.loadSprites((byte)0, (byte)-1, 131072, "s", 2, false);
    this.player.frame = -1;
    this.opponent.loadSprites((byte)0, opponent.tier, 131072, "s", 2, false);
    this.opponent.frame = -1;
    this.damage = 0;
    this.canvas.fightMenu.rightSoftKey = null;
    this.stage = 1;
  }
  
  /**
   * Leaves the battle, setting stage 0. Menu 0 returns to the main menu and drops the loaded
   * images. Menu 1 returns to the arena menu, applies streak rank changes and creates the next
   * opponent.
   */
  public void switchPhase(byte menuIndex)
  {
    this.stage = 0;
    this.canvas.editing = 0;
    if (menuIndex == 0) {
      this.canvas.screens.selected = this.canvas.mainMenu;
      this.canvas.selecting = false;
      this.canvas.heroImages = null;
      this.canvas.opponentImages = null;
      System.gc();
      this.canvas.playMusic(1);
      this.canvas.loading = false;
    }
    
    if (menuIndex == 1) {
      this.canvas.screens.selected = this.canvas.arenaMenu;
      // These fields are set on the unit that is selected before the player is assigned to
      // selectedUnit further down.
      this.canvas.selectedUnit.mode = 1;
      this.canvas.selectedUnit.state = 1;
      this.canvas.selectedUnit.cursor = 7;
      this.canvas.selecting = true;
      this.player.loadSprites((byte)0, (byte)-1, 131072, "s", 2, false);
      this.player.frame = -1;
      // Three wins in a row raise rank by one, and three losses lower it, never below 0.
      // startBattle later sets the counter that reached 3 back to 0.
      if (this.player.winStreak == 3) { this.player.rank += 1;
      }
      if (this.player.lossStreak == 3) {
        this.player.rank -= 1;
        if (this.player.rank < 0) { this.player.rank = 0;
        }
      }
      this.canvas.selectedUnit = this.player;
      byte tier = 0;
      if (this.canvas.mode == 0) {
        // Level 5 or less allows tier 0 only, 6..10 allows tier 0 or 1, and higher levels allow
        // tier 0 to 2.
        if (this.player.stats[0] <= 5) tier = 0; else
          if (this.player.stats[0] <= 10) tier = (byte)(Math.abs(this.canvas.random.nextInt()) % 2); else {
            tier = (byte)(Math.abs(this.canvas.random.nextInt()) % 3);
          }
        // Worked example: level 12 gives an opponent level of 12..15, lowered to the tier table's
        // length and raised to at least 1.
        int tierLevel = this.player.stats[0] + Math.abs(this.canvas.random.nextInt()) % 4;
        if (tierLevel > Creature.statTables[tier].length) { tierLevel = Creature.statTables[tier].length;
        }
        if (tierLevel < 1) tierLevel = 1;
        this.opponent = Creature.create(this.canvas, tierLevel, tier);
      }
      else {
        // Outside mode 0 the tier stays 0 and the canvas's opponentLevel is used.
        this.opponent = Creature.create(this.canvas, this.canvas.opponentLevel, tier);
      }
    }
    this.canvas.paused = false;
  }
  
  /**
   * Advances the battle state machine once per tick. Its checks run in sequence, so one call can
   * move through several stages, such as 6 to 7 and on into the end-of-battle test. Exceptions are
   * swallowed.
   */
  public void updateState() {
    try {
      if ((this.stage == 1) && (this.canvas.gameTime - this.stateStartTime >= 2000L)) {
        this.stage = 2;
        this.player.effectText = null;
        this.opponent.effectText = null;
        int tlim = this.timeLimit;
        if (this.timeLimit > 800) tlim = 800;
        // The pattern length grows with level. Level 9 gives 7 digits, and from level 18 on the
        // length is capped at 10.
        byte l = (byte)(4 + this.player.stats[0] / 3);
        if (l > 10) l = 10;
        byte[] pat = new byte[l];
        Vector sources = new Vector();
        for (int i = 0; i < 10; i++) { sources.addElement(new Integer(i));
        }
        // Random digit pattern with no digit repeated back to back
        for (int i = 0; i < pat.length; i++) {
          // sources holds 10 entries, so each value is a digit from 0 to 9.
          byte val = (byte)(Math.abs(this.canvas.random.nextInt()) % sources.size());
          if ((i > 0) && 
            (val == pat[(i - 1)])) do val = (byte)(Math.abs(this.canvas.random.nextInt()) % sources.size()); while (val == pat[(i - 1)]);
          pat[i] = val;
        }
        // The full timeLimit and the grace value capped at 800 are both passed to the matcher.
        this.canvas.patternMatcher.start(this.canvas.gameTime, pat, this.timeLimit, tlim);
      }
      if (this.stage == 6) { this.stateStartTime = this.canvas.gameTime;
        this.stage = 7;
      }
      
      if ((this.stage == 8) && 
        (this.canvas.screens.selected.key == ArenaCanvas.BATTLE_SCREEN)) this.canvas.screens.selected.parent.rightSoftKey = this.canvas.getText(5);
      if ((this.stage == 9) && (this.canvas.gameTime - this.stateStartTime > 2000L)) {
        this.stage = 10;
        this.canvas.dial.masked = true;
        int tlim = this.timeLimit;
        if (this.timeLimit > 800) tlim = 800;
        if (this.isPlayerTurn) {
          // The dial starts on the last option the player owns.
          for (byte j = 0; j < Dial.labels.length; j++) if (this.player.traits[j] == 1) this.canvas.dial.index = j;
          this.canvas.patternMatcher.startMulti(this.canvas.gameTime, Dial.digitSets, this.timeLimit, tlim);
          this.selectedOption = -1;
        }
        else { for (byte j = 0; j < Dial.altLabels.length; j++) if (this.player.skills[j] == 1) this.canvas.dial.index = j;
          this.canvas.patternMatcher.startMulti(this.canvas.gameTime, Dial.altDigitSets, this.timeLimit, tlim);
          this.selectedOption = -1;
        } }
      if ((this.stage == 2) && 
        (this.canvas.patternMatcher.active)) { this.canvas.patternMatcher.checkTimeout(this.canvas.gameTime);
      }
      if ((this.stage == 2) && 
        (!this.canvas.patternMatcher.active)) {
        this.stage = 13;
        this.stateStartTime = this.canvas.gameTime;
      }
      
      // After the matcher stops, the result waits timeLimit/2 ms before being scored.
      if ((this.stage == 13) && 
        (this.canvas.gameTime - this.stateStartTime > (this.timeLimit >> 1))) { this.stage = 4;
      }
      if ((this.stage == 4) && 
        (!this.canvas.patternMatcher.active)) {
        // Scoring uses getWeightedProgress, counts the whole pattern as attempted, and counts
        // countMatches as correct.
        this.progressLevel = this.canvas.patternMatcher.getWeightedProgress();
        this.actionCount += this.canvas.patternMatcher.pattern.length;
        this.totalCorrect += this.canvas.patternMatcher.countMatches();
        this.coinFlip = ((byte)(Math.abs(this.canvas.random.nextInt()) % 2));
        if (this.isPlayerTurn) {
          // The damage and hit sprites run only when progressLevel is at most 100. Otherwise the
          // turn passes with no damage.
          if (this.progressLevel <= 100) {
            computeDamage();
            if (this.opponentStamina < 5) { this.opponentStamina = 0;
            }
            opponent.loadSprites((byte)0, opponent.tier, 0, "s0", 1, false);
            if (this.coinFlip == 0) {
              player.loadSprites((byte)2, (byte)-1, 131072, "k", 3, false);
              if (this.damage < 5) opponent.loadSprites((byte)4, opponent.tier, 65536, "pk", 1, true); else
                opponent.loadSprites((byte)6, opponent.tier, 65536, "hk", 1, true);
            } else if (this.coinFlip == 1) {
              player.loadSprites((byte)1, (byte)-1, 131072, "b", 3, false);
              if (this.damage < 5) opponent.loadSprites((byte)3, opponent.tier, 65536, "pb", 1, true); else {
                opponent.loadSprites((byte)5, opponent.tier, 65536, "hb", 1, true);
              }
            }
          }
        }
        else {
          computeDamage();
          if (this.playerStamina < 5) { this.playerStamina = 0;
          }
          player.loadSprites((byte)0, (byte)-1, 0, "s0", 1, false);
          if (this.coinFlip == 0) {
            if (this.damage < 5) player.loadSprites((byte)4, (byte)-1, 65536, "pk", 1, true); else
              player.loadSprites((byte)6, (byte)-1, 65536, "hk", 1, true);
            opponent.loadSprites((byte)2, opponent.tier, 65536, "k", 2, false);
          } else if (this.coinFlip == 1) {
            opponent.loadSprites((byte)1, opponent.tier, 65536, "b", 2, false);
            if (this.damage < 5) player.loadSprites((byte)3, (byte)-1, 65536, "pb", 1, true); else {
              player.loadSprites((byte)5, (byte)-1, 65536, "hb", 1, true);
            }
          }
        }
        this.stage = 3;
        this.stateStartTime = this.canvas.gameTime;
        this.needsRefresh = true;
      }
      if (this.stage == 12) { this.stage = 3;
        this.stateStartTime = this.canvas.gameTime;
      }
      // The round moves on only once both animations have finished. The health bars are refreshed
      // only when the opponent is not on sprite row 0.
      if ((this.stage == 3) && 
        (this.player.animationDone) && (this.opponent.animationDone)) {
        if (this.opponent.spriteRow != 0) {
          this.player.loadSprites((byte)0, (byte)-1, 131072, "s", 2, false);
          this.player.frame = -1;
          this.opponent.loadSprites((byte)0, opponent.tier, 131072, "s", 2, false);
          this.opponent.frame = -1;
          this.playerBarWidth = (73 * this.playerStamina / this.player.stats[Creature.ATTR_HEALTH]);
          this.opponentBarWidth = (73 * this.opponentStamina / this.opponent.stats[Creature.ATTR_HEALTH]);
        }
        this.stage = 6;
      }
      // A dial that runs out of time also ends in the fallback attack, in whatever stage it
      // happens.
      if ((this.canvas.screens.selected.key == ArenaCanvas.BATTLE_SCREEN) && (this.canvas.patternMatcher.multiMode) && 
        (this.canvas.patternMatcher.checkMultiTimeout(this.canvas.gameTime) == 1)) {
        this.stage = 12;
        applyFallbackAttack();
      }
      if (this.stage == 7) {
        // This runs in the same call that enters stage 7, before the 2000 ms wait, so a finished
        // battle never starts another round.
        if ((this.playerStamina < 5) || (this.opponentStamina < 5)) {
          this.stage = 8;
          if (this.opponentStamina < 5) {
            this.opponent.loadSprites((byte)7, opponent.tier, 65536, "d", 2, false);
            this.player.lossStreak = 0;
            // winStreak counts consecutive wins and lossStreak counts consecutive losses. Each
            // resets the other, and switchPhase moves rank when either reaches 3.
            this.player.winStreak = ((byte)(this.player.winStreak + 1));
            if (this.canvas.mode == 0) {
              // Multiply before dividing so the ratio is not truncated to 0 or 1. For example,
              // reward 40 with 15 correct of 20 gives 30. actionCount must be nonzero here.
              int expGain = opponent.reward * this.totalCorrect / this.actionCount;
              this.player.stats[Creature.ATTR_POINTS] += expGain;
              this.player.xp += expGain;
            }
            int curLevel = this.player.stats[0];
            int threshold = 0;
            // The threshold is 100 * L(L+1)/2. Level 3 needs 600 xp. A win can raise the level by
            // at most one, up to 21.
            for (int t = 1; t <= curLevel; t++) { threshold += t * 100;
            }
            if ((this.player.xp >= threshold) && (this.player.stats[0] < 21)) {
              this.player.stats[Creature.ATTR_POINTS] += 30;
              this.player.xp += 30;
              this.player.stats[0] += 1;
              this.leveledUp = true;
            }
            if (!this.leveledUp) {
              if (this.canvas.musicMode == 1) this.canvas.playMusic(2);
            }
            else {
              if (this.canvas.musicMode == 1) this.canvas.playMusic(4);
            }
          } else {
            this.player.loadSprites((byte)7, (byte)-1, 65536, "d", 2, false);
            this.player.winStreak = 0;
            this.player.lossStreak = ((byte)(this.player.lossStreak + 1));
            if (this.canvas.musicMode == 1) this.canvas.playMusic(3);
          }
          // battleCount goes up on a win and on a loss.
          this.player.battleCount = ((byte)(this.player.battleCount + 1));
        }
        if (this.canvas.gameTime - this.stateStartTime >= 2000L) startRound(false);
      }
    } catch (Exception e) {}
  }
}
