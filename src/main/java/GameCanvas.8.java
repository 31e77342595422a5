import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All game state is static and shared by every method.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
   public static Entity[] objects;
   private static Entity extraSprite;
   public static Entity cursorEntity;
   public static Entity doorSprite;
   public static Entity focusObject;
   public static Entity barSprite;
   public static Entity target;
   public static Entity enemySprite;
   public static Entity activeEntity;
   public static Entity camera;
   public static int frameCounter = 0;
   public static byte mode;
   private static int counter;
   public static Entity[] actors;
   public static Squad currentMenu = null;
   public static Entity activeScreen = null;
   public static byte currentLayer = -1;
   private static int clipLeft2;
   private static int clipMinY;
   private static int camOffsetY;
   private static int[] layerWidths;
   private static int[] levelHeights;
   public static byte[][] tileData;
   public static int tileSize;
   public static int tileShift;
   private static short[][] layerTiles;
   private static byte[] linkCounts;
   private static byte[][] levelBytes;
   private static short[] linkSources;
   private static short[] tileAttrs;
   private static byte[] enemyTypes;
   private static byte[] enemyStates;
   public static byte[][] dialogLines;
   public static short cameraX;
   public static short cameraY2;
   private static short mapMaxX;
   private static short mapHeight;
   public static short[] bounds = new short[4];
   public static Vector pendingEvents = new Vector(24);
   public static Vector eventQueue = new Vector(8);
   private static Entity anchorEntity;
   private static Entity companionEntity;
   public static short[] colStarts;
   public static short[] animIndices;
   public static Entity[][] spriteGrid;
   private static Entity[] aimState;
   private static short[] hitBoxes;
   public static boolean stepReady;
   private static int phase;
   public static boolean paused;
   public static byte statusCode = -4;
   private static SpriteSheet[] fonts;
   private static int[] records;
   private static byte difficulty;
   private static Image hudImage;
   private static Graphics hudGraphics;
   private static byte maxMenuIndex = 0;
   private static byte currentLevel = 0;
   private static byte dialogState = 2;
   public static boolean clipDirty;
   private static Image hudImage2;
   public static Graphics screenGraphics;
   private static int elapsedFrames;
   private static short[] levelIds;
   public static Image[] images;
   public static SpriteSheet[] animBanks;
   private static SpriteSheet[] activeBanks = new SpriteSheet[2];
   private static short[][] itemData;
   private static byte[][][] layerData;
   private static int mapHeight3;
   private static byte[][] collisionMap;
   private static int animFrame;
   private static byte[] alertTimers;
   private static short[] alertIds;
   private static int bonus;
   private static Image clockImage;
   private static Graphics clockGraphics;
   public static boolean exitOpen;
   private static boolean bgmPaused;
   private static byte[][] cutsceneFrames;
   private static byte[][] cutsceneScripts;
   private static byte[] cellTypes;
   private static boolean[] visited;
   private static boolean[] blocked;
   private static byte[] bfsQueue;
   private static byte[] inputBuffer;
   private static byte[] hitFlags;
   private static int deltaX;
   private static int deltaY;
   private static int absDx;
   private static int absDy;
   private static int barValue;
   private static int hitCount;
   private static int bonus2;
   private static boolean finished;
   private static int minimapX;
   private static int minimapY;
   private static int hudAlpha;
   private static int hudFrame;
   private static int cursorX;
   private static int cursorY;
   private static int cursorFrame;
   private static boolean easyMode;
   public static int[] counters;
   private static int loadedCount;
   private static int pointIndex;
   private static short[] enemyX;
   private static short[] enemyY;
   private static byte[] enemyDir;
   private static int focusIndex;
   private static int[] enemyHP;
   private static int[] enemyMaxHP;
   public static int[] pathBuffer;
   public static boolean suspended;
   private static int[] itemY;
   public static int[] bulletCountByType;
   private static int lastHitIndex;
   private static Image backgroundImage;
   private static Graphics bufferGraphics;
   public static boolean blinking;

   /**
    * Drops every reference a level holds. The collector runs only after all of them are cleared,
    * so the images can be reclaimed.
    */
   private static void resetGame() {
      resetLevelState();
      Squad.retreating = false;
      paused = false;
      counters[15] = 0;
      counters[22] = -1;
      counters[11] = 0;
      counters[9] = 0;
      currentLayer = -1;
      Squad.selectedGroup = null;
      Squad.groupActive = false;
      Squad.selectedSlot = -1;
      Squad.selectedIndex = -1;
      suspended = false;
      Viewport.headerHeight = 14;
      Viewport.originX = 0;
      Viewport.width = 240;
      // The view is the screen minus the header and bottom rows: 320 - 14 - 21 - 1 = 284 high,
      // centred at 120, 142.
      Viewport.height = 320 - Viewport.headerHeight - 21 - 1;
      Viewport.centerX = Viewport.width >> 1;
      Viewport.centerY = Viewport.height >> 1;
      actors = null;
      dialogLines = null;
      tileData = null;
      layerTiles = null;
      linkCounts = null;
      levelBytes = null;
      linkSources = null;
      tileAttrs = null;
      enemyTypes = null;
      enemyStates = null;
      eventQueue.removeAllElements();
      eventQueue.trimToSize();
      anchorEntity = null;
      companionEntity = null;
      colStarts = null;
      animIndices = null;
      spriteGrid = null;
      aimState = null;
      hitBoxes = null;
      cutsceneFrames = null;
      cutsceneScripts = null;
      cellTypes = null;
      visited = null;
      blocked = null;
      bfsQueue = null;
      frameCounter = 0;
      Entity.spriteCount = 0;
      Entity.freeListHead = 0;
      Entity.freeCount = 0;
      Squad.hoverTarget = null;
      Squad.pursuitTarget = null;
      Squad.cursor = null;
      UnitHistory.stateSlotB[2] = -1;
      UnitHistory.stateSlotA[2] = -1;
      UnitHistory.recentCountA = 0;
      UnitHistory.recentCountB = 0;

      // Both history lists hold ten entries.
      for(int slot = 0; slot < 10; ++slot) {
         UnitHistory.recentUnitsA[slot] = null;
         UnitHistory.recentUnitsB[slot] = null;
      }

      Squad.cursor = null;
      Squad.marker = null;
      extraSprite = null;
      cursorEntity = null;
      doorSprite = null;
      focusObject = null;
      target = null;
      enemySprite = null;
      barSprite = null;
      objects = null;
      Entity.poolImage = null;
      Entity.poolData = null;
      Entity.poolLayer = null;
      Entity.poolFrames = null;
      hudImage2 = null;
      screenGraphics = null;
      layerData = null;
      collisionMap = null;
      activeBanks[0] = null;
      activeBanks[1] = null;
      SpriteSheet.release(1);
      if(images != null) {
         for(int index = 0; index < images.length; ++index) {
            images[index] = null;
         }

         images = null;
      }

      backgroundImage = null;
      bufferGraphics = null;
      if(animBanks != null) {
         for(int index = 0; index < animBanks.length; ++index) {
            if(animBanks[index] != null) {
               animBanks[index] = null;
            }
         }

         animBanks = null;
         // The four release(0) calls run only when animBanks was loaded.
         SpriteSheet.release(0);
         SpriteSheet.release(0);
         SpriteSheet.release(0);
         SpriteSheet.release(0);
      }

      hudImage = null;
      hudGraphics = null;
      clockImage = null;
      clockGraphics = null;
      System.gc();
   }

   private static void updateState() {
      if(mode != 5) {
         // An empty chain ends the level as lost. Nothing here runs in mode 5.
         if(Squad.chainLength <= 0) {
            startLevel(Squad.head, -1);
         } else if(phase == 3) {
            phase = 0;
            stepReady = true;
         } else {
            if(phase == 2) {
               // Entities with a negative attrs[6] are skipped. A later entity must have a
               // non-negative one, since the skip loop stops only there.
               if((anchorEntity = anchorEntity.next) != null) {
                  while(anchorEntity.attrs[6] < 0) {
                     anchorEntity = anchorEntity.next;
                  }

                  if(anchorEntity != companionEntity) {
                     counters[18] = companionEntity.attrs[3];
                  }

                  counters[4] = 0;
                  anchorEntity.setStep(4, anchorEntity.frameIndex);
                  // hitCount still holds the previous anchor's attrs[10] here and is replaced
                  // below.
                  if(hitCount != 0) {
                     Entity unit;
                     // find the next entity in the chain that carries a delay
                     for(unit = anchorEntity; unit != null && unit.attrs[10] == 0; unit = unit.next) {
                     }

                     if(unit != null) {
                        easyMode = true;
                        counters[5] = unit.attrs[7];
                        short delay = unit.attrs[10];
                        if(anchorEntity != companionEntity && counters[5] != -1) {
                           // A negative delay means 20 frames.
                           setState((byte)3, delay < 0?20:(int)delay);
                        }

                        barValue = 0;
                     }
                  }

                  hitCount = anchorEntity.attrs[10];
                  phase = 0;
                  if(companionEntity.attrs[9] < 0) {
                     bonus2 = anchorEntity.attrs[9];
                  } else if(anchorEntity.parent != companionEntity) {
                     bonus2 += anchorEntity.parent.attrs[9];
                     counters[24] = 40;
                  }

                  bgmPaused = bonus2 >= 0;
                  queueEvent(92, (byte)0, 0);
                  saveGameState(anchorEntity.parent.attrs[6]);
               }
            } else if(stepReady) {
               // phase is set to 2 first and dropped back to 0 by any linked actor whose kind is
               // not 1, so the anchor moves on only when all of them are done.
               stepReady = false;
               phase = 2;

               // walk the linked actors; any actor that is not done keeps the phase from advancing
               for(int slot = anchorEntity.attrs[6]; slot >= 0 && actors[slot] != null; slot = actors[slot].attrs[6]) {
                  int kind;
                  // A kind of -1 ends the level as lost.
                  if((kind = ((Entity)actors[slot]).kind) == -1) {
                     startLevel(actors[slot], -1);
                     break;
                  }

                  if(kind != 1) {
                     phase = 0;
                  }

                  if(actors[slot].attrs.length < 6 || actors[slot].attrs[6] >= actors.length) {
                     break;
                  }
               }

               if(phase == 2) {
                  if(anchorEntity != companionEntity) {
                     anchorEntity.setStep(1, anchorEntity.frameIndex);
                     anchorEntity.setStep(2, anchorEntity.frameIndex);
                     anchorEntity.setStep(3, anchorEntity.frameIndex);
                     anchorEntity.setStep(5, anchorEntity.frameIndex);
                  }

                  // After the last anchor the level is won. startLevel sets phase to 1, so the
                  // phase-2 branch never steps past it.
                  if(anchorEntity.next == null) {
                     if(suspended) {
                        startLevel((Entity)null, 1);
                     } else {
                        startLevel(Squad.head, 1);
                     }
                  }
               }
            }
         }
      }

   }

   /**
    * A result of 1 ends the level as won and -1 as lost. Any other value only resets the shared
    * state. counters[15] becomes 1 on a win and 2 otherwise.
    */
   public static final void startLevel(Entity entity, int result) {
      if(entity != null) {
         loadedCount = 0;
         pointIndex = 0;
         // glideTo reads phase before it is overwritten below, and acts only when no entity is
         // followed.
         glideTo(entity.posX, entity.posY, 4);
      }

      Squad.pursuitTarget = null;
      Squad.updateEnabled = false;
      counters[15] = result == 1?1:2;
      phase = result;
      finished = false;
      stopMusic(0);
      if(result == 1) {
         updateRating();
         // The best bulletCountByType[6] is kept per difficulty.
         if(records[difficulty] < bulletCountByType[6]) {
            records[difficulty] = bulletCountByType[6];
         }

         // dialogState is chosen from maxMenuIndex before it is raised: 0 gives 0, 1 to 3 give 1,
         // and higher values leave it unchanged.
         if(maxMenuIndex < 1) {
            dialogState = 0;
         } else if(maxMenuIndex < 4) {
            dialogState = 1;
         }

         // Unlocks the next difficulty, capped at the last level index. With difficulty 2 and 5
         // levels, both values become 3.
         maxMenuIndex = (byte)Math.max(maxMenuIndex, Math.min(difficulty + 1, elapsedFrames - 1));
         currentLevel = (byte)Math.min(difficulty + 1, elapsedFrames - 1);
         saveRecords();
         updateDifficulty();
         playMusic(14);
         setState((byte)5, 20);
      } else if(result == -1) {
         playMusic(13);
         setState((byte)5, 50);
      }

      counters[6] = 0;
      counters[10] = 0;
      counters[2] = 0;
   }

   /**
    * Reads resource /c: a count and that many level ids, then a count of items, each prefixed by
    * its length. Any failure is swallowed, leaving whatever was read so far.
    */
   private static void loadResources() {
      try {
         DataInputStream stream;
         // level id table, then a list of short arrays
         levelIds = new short[elapsedFrames = readValue(stream = new DataInputStream("/c".getClass().getResourceAsStream("/c")), 1)];

         for(int index = 0; index < elapsedFrames; ++index) {
            levelIds[index] = (short)readValue(stream, 1);
         }

         int itemCount;
         itemData = new short[itemCount = readValue(stream, 3)][];

         for(int item = 0; item < itemCount; ++item) {
            // Garbage is collected before each item array is allocated.
            System.gc();
            int length = readValue(stream, 3);
            itemData[item] = new short[length];

            for(int index = 0; index < length; ++index) {
               itemData[item][index] = (short)readValue(stream, 1);
            }
         }

         stream.close();
      } catch (Exception e) {
         ;
      }
   }

   private static void restartLevel() {
      if(anchorEntity != null && anchorEntity != companionEntity) {
         counters[7] = anchorEntity.attrs[7];
      } else {
         counters[7] = 77;
      }

      counters[6] = 0;
      lastHitIndex = 0;
      stopMusic(0);
      changeState((byte)30);
   }

   public static final void updateCamera() {
      if(camera != null) {
         // Following an entity keeps it centred. Clamping to the map is skipped while blinking.
         cameraX = (short)(camera.posX - Viewport.centerX);
         cameraY2 = (short)(camera.posY - Viewport.centerY);
         if(!blinking) {
            if(cameraX < 0) {
               cameraX = 0;
            } else if(cameraX > mapMaxX) {
               cameraX = mapMaxX;
            }

            if(cameraY2 < 0) {
               cameraY2 = 0;
            } else if(cameraY2 > mapHeight) {
               cameraY2 = mapHeight;
            }
         }

         // Squad.cursor must be set whenever camera is. It is kept inside the visible area.
         Squad.cursor.posX = (short)Math.max(cameraX, Squad.cursor.posX);
         Squad.cursor.posX = (short)Math.min(Squad.cursor.posX, cameraX + Viewport.width);
         Squad.cursor.posY = (short)Math.max(cameraY2, Squad.cursor.posY);
         Squad.cursor.posY = (short)Math.min(Squad.cursor.posY, cameraY2 + Viewport.height);
      } else if(pointIndex < loadedCount) {
         // Either key skips to the last entry, the starting centre. The delta is then zero, so the
         // path ends in this same call.
         if(takeKeyFlag(131072, true) || takeKeyFlag(262656, true)) {
            pointIndex = loadedCount - 1;
            cameraX = (short)(enemyX[pointIndex] - Viewport.centerX);
            cameraY2 = (short)(enemyY[pointIndex] - Viewport.centerY);
            focusIndex = -1;
            clipDirty = true;
         }

         if(counters[5] == 0) {
            counters[16] = enemyDir[pointIndex];
         }

         deltaX = enemyX[pointIndex] - Viewport.centerX - cameraX;
         deltaY = enemyY[pointIndex] - Viewport.centerY - cameraY2;
         absDx = Math.abs(deltaX);
         absDy = Math.abs(deltaY);

         // Each frame covers half the remaining distance. A distance of 1 is kept whole so the
         // view still arrives.
         if(absDx > 1) {
            absDx >>= 1;
         }

         if(absDy > 1) {
            absDy >>= 1;
         }

         // limit the step to 20 pixels, keeping the direction
         if(absDx >= absDy) {
            if(absDx > 20) {
               // For example, 100 right and 30 down halve to 50 and 15, then scale to a step of 20
               // and 6.
               absDy = 20 * absDy / absDx;
               absDx = 20;
            }
         } else if(absDy > 20) {
            absDx = 20 * absDx / absDy;
            absDy = 20;
         }

         if(deltaX < 0) {
            deltaX = -absDx;
         } else {
            deltaX = absDx;
         }

         if(deltaY < 0) {
            deltaY = -absDy;
         } else {
            deltaY = absDy;
         }

         setState((byte)4, 0);
         cameraX += deltaX;
         cameraY2 += deltaY;
         // Clamping at the map edge zeroes the delta, so a point beyond the edge counts as
         // reached.
         if(cameraX < 0) {
            cameraX = 0;
            deltaX = 0;
         } else if(cameraX > mapMaxX) {
            cameraX = mapMaxX;
            deltaX = 0;
         }

         if(cameraY2 < 0) {
            cameraY2 = 0;
            deltaY = 0;
         } else if(cameraY2 > mapHeight) {
            cameraY2 = mapHeight;
            deltaY = 0;
         }

         // On arrival focusIndex starts a dwell of about 15 frames, or none for the last point.
         // The path advances when it reaches 0, and a negative value means the point has not been
         // reached yet.
         if(deltaX == 0 && deltaY == 0) {
            if(focusIndex < 0) {
               if(pointIndex == loadedCount - 1) {
                  focusIndex = 0;
               } else {
                  focusIndex = 15;
               }
            }

            if(focusIndex >= 0) {
               if(focusIndex == 0) {
                  // Leaving the second-to-last point jumps straight back to the starting centre,
                  // and advancePath then ends the path in the same frame.
                  if(pointIndex == loadedCount - 2) {
                     pointIndex = loadedCount - 1;
                     cameraX = (short)(enemyX[pointIndex] - Viewport.centerX);
                     cameraY2 = (short)(enemyY[pointIndex] - Viewport.centerY);
                     focusIndex = -1;
                     clipDirty = true;
                  }

                  advancePath();
               }

               --focusIndex;
            }
         }
      } else {
         pointIndex = 0;
         loadedCount = 0;
         if(cursorFrame >= 0) {
            minimapX += cursorX;
            minimapY += cursorY;
            hudAlpha -= cursorX;
            hudFrame -= cursorY;
            // After the planned steps, the remainder, again rounded to even, is applied one frame
            // later. 101 over 4 frames moves 96 + 4 = 100 pixels in all.
            if(--cursorFrame == 0) {
               cursorX = hudAlpha / 2 << 1;
               cursorY = hudFrame / 2 << 1;
            }
         }

         // The offset is applied only when it is nonzero. Clamping is skipped while Squad.mode is
         // 2.
         if(minimapX != 0) {
            minimapX += cameraX;
            if(Squad.mode != 2) {
               minimapX = Math.min(mapMaxX, minimapX);
               minimapX = Math.max(minimapX, 0);
            }

            cameraX = (short)minimapX;
            minimapX = 0;
         }

         if(minimapY != 0) {
            minimapY += cameraY2;
            if(Squad.mode != 2) {
               minimapY = Math.min(mapHeight, minimapY);
               minimapY = Math.max(minimapY, 0);
            }

            cameraY2 = (short)minimapY;
            minimapY = 0;
         }
      }

      // bounds is the visible rectangle as left, top, right, bottom, refreshed on every call.
      bounds[0] = cameraX;
      bounds[1] = cameraY2;
      bounds[2] = (short)(cameraX + Viewport.width);
      bounds[3] = (short)(cameraY2 + Viewport.height);
   }

   private static void advancePath() {
      // Moving past the last entry ends the path and empties it.
      if(++pointIndex >= loadedCount) {
         setState((byte)0, 0);
         pointIndex = 0;
         loadedCount = 0;
      }

   }

   public static final void glideTo(int x, int y, int frames) {
      // This only acts while no entity is followed and phase is not -1.
      if(phase != -1 && camera == null && frames > 0) {
         hudAlpha = x - cameraX - Viewport.centerX;
         hudFrame = y - cameraY2 - Viewport.centerY;
         cursorFrame = frames;
         // Per-frame steps are rounded toward zero to an even number, while hudAlpha and hudFrame
         // keep the distance still to go. For example, 101 pixels over 4 frames gives steps of 24.
         cursorX = hudAlpha / cursorFrame / 2 << 1;
         cursorY = hudFrame / cursorFrame / 2 << 1;
      }

   }

   public static final void addWaypoint(int x, int y, int direction) {
      // At most seven entries fit, and further calls are dropped. deltaX and deltaY only carry the
      // requested point into the recursive call here.
      if(mode != 5 && loadedCount < 7) {
         int slot;
         if(loadedCount == 0) {
            // the first waypoint is the current view centre; the requested point follows it
            deltaX = x;
            deltaY = y;
            x = cameraX + Viewport.centerX;
            y = cameraY2 + Viewport.centerY;
            slot = 0;
         } else {
            // New points go in just before the last entry, which moves up one slot, so the view
            // centre stored by the first call always stays last with direction -1. Adding A and
            // then B gives A, B, centre.
            enemyX[loadedCount] = enemyX[loadedCount - 1];
            enemyY[loadedCount] = enemyY[loadedCount - 1];
            enemyDir[loadedCount] = enemyDir[loadedCount - 1];
            slot = loadedCount - 1;
         }

         enemyX[slot] = (short)x;
         enemyY[slot] = (short)y;
         if(++loadedCount == 1) {
            enemyDir[slot] = -1;
            addWaypoint(deltaX, deltaY, direction);
         } else {
            enemyDir[slot] = (byte)direction;
         }
      }

   }

   public static final void addEntry(int type, short x, short y, int value) {
      int[] entries;
      if(type == 0) {
         entries = enemyHP;
      } else if(type == 3) {
         // Type 3 entries are ignored while a screen is active.
         if(activeScreen != null) {
            return;
         }

         entries = pathBuffer;
      } else {
         entries = enemyMaxHP;
      }

      // index 0 holds the count, followed by ten slots of three values each
      for(int slot = 0; slot < 10; ++slot) {
         int base = slot * 3;
         // A slot is free when its third value is -1, so each array needs 31 ints. When all ten
         // slots are taken, the entry is dropped and the count is unchanged.
         if(entries[base + 3] == -1) {
            entries[base + 1] = x;
            entries[base + 2] = y;
            entries[base + 3] = value;
            ++entries[0];
            return;
         }
      }

   }

}
