/*
 * Draws and measures text with a bitmap font whose glyphs are the frames of a CacheEntry, painted
 * through ImageCache. setup must run first: it stores the font and spacing fields that every other
 * method reads, and derives lineHeight from the fallback character's glyph. charIndex turns each
 * character into a frame index; charAdvance and stringWidth measure with it, and drawString paints
 * one line with it. drawInBox and drawAligned place one line inside a clipped box, scrolling it
 * back and forth when it is too wide. wrapText splits text into lines, and drawLines,
 * drawLinesWithGap and drawColumns paint a page of lines, returning the index to resume from.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
  /**
   * Glyph source: font.frames is indexed by the value charIndex returns, and each entry supplies
   * the glyph's width and height. It stays null until setup, so every drawing or measuring call
   * before then fails.
   */
  private CacheEntry font = null;
  /**
   * Vertical pitch of one line, set by setup to the fallback glyph's height plus leading.
   * drawAligned and drawString centre glyphs inside it, and the multi-line methods step by it.
   */
  public byte lineHeight = 0;

  private byte leading = 0;
  /**
   * Horizontal gap added after each drawn glyph in drawString and between characters in
   * stringWidth.
   */
  private byte charSpacing = 0;
  /**
   * Substitute character. Its glyph gives lineHeight and the width used for characters that have
   * no glyph, so it must itself map to a frame.
   */
  private char fallbackChar = '\00';
  /**
   * upperVariant and lowerVariant choose which of two glyph blocks uppercase and lowercase letters
   * use, so each case can be drawn with the other case's shapes.
   */
  private boolean upperVariant = false;
  private boolean lowerVariant = false;

  /**
   * Must run before any other method. It takes the font by reference and replaces all spacing
   * state, so calling it again switches fonts for later calls.
   */
  public final void setup(CacheEntry font, char fallbackChar, byte leading, byte charSpacing, boolean upperVariant, boolean lowerVariant) {
    this.font = font;
    this.fallbackChar = fallbackChar;
    this.leading = leading;
    this.charSpacing = charSpacing;
    this.upperVariant = upperVariant;
    this.lowerVariant = lowerVariant;
    // If fallbackChar has no mapping, charIndex returns -1 and this indexing throws. Example: a
    // fallback glyph 9 high with leading 2 gives lineHeight 11. The sum is cast to byte, so values
    // above 127 wrap to negative.
    lineHeight = (byte) (font.frames[charIndex(fallbackChar)].height + leading);
  }

  // Maps a character to its glyph index in the font, or -1 if there is no glyph for it.
  private final int charIndex(char c) {
    // Stays -1 when no branch matches, which is how unmapped characters are reported to callers.
    int i = -1;

    // Uppercase Cyrillic U+0410..U+042F plus U+0401, which is placed in the glyph order right
    // after U+0415.
    if ((c >= '\u0410' && c <= '\u042f') || c == '\u0401') {
      // Base of the uppercase block: 1 normally, 41 when upperVariant is set. 41 is the lowercase
      // block's default base, so the flag swaps which shapes are used.
      int j = upperVariant ? 41 : 1;

      // U+0410..U+0415 take j..j+5, U+0401 takes j+6, and the rest shift up by one. Example with j
      // = 1: U+0415 gives 6, U+0401 gives 7 and U+0416 gives 1046 - 1040 + 1 + 1 = 8.
      if (c >= '\u0410' && c < '\u0416') {
        i = c - 1040 + j;
      } else if (c == '\u0401') {
        i = j + 6;
      } else {
        i = c - 1040 + j + 1;
      }
    } else if ((c >= '\u0430' && c <= '\u044f') || c == '\u0451') {
      // Lowercase mirrors the uppercase layout with the bases reversed: 41 normally, 1 when
      // lowerVariant is set. U+0451 takes k+6, and letters from U+0436 shift up by one.
      int k = lowerVariant ? 1 : 41;

      // The enclosing test limits this branch to U+0430..U+0435, since U+0451 is above U+0436 and
      // falls to the next test.
      if (c < '\u0436') {
        i = c - 1072 + k;
      } else if (c == '\u0451') {
        i = k + 6;
      } else {
        i = c - 1072 + k + 1;
      }
    } else if (c >= '0' && c <= '9') {
      // Digits map in order to 281..290, so '7' gives 55 - 48 + 281 = 288.
      i = c - 48 + 281;
    } else if (c >= 'A' && c <= 'Z') {
      // Latin capitals use the block at 81, or the one at 111 when upperVariant is set. Example:
      // 'C' normally gives 81 + 67 - 65 = 83.
      int l = 81;

      if (upperVariant) {
        l += 30;
      }

      i = l + c - 65;
    } else if (c >= 'a' && c <= 'z') {
      // Latin small letters default to the block at 111 and drop to 81 with lowerVariant, the
      // reverse of the capitals, so setting either flag makes both cases share one block.
      int i1 = 81 + 30;

      if (lowerVariant) {
        i1 -= 30;
      }

      i = i1 + c - 97;
    } else if (c == '=') {
      i = 241;
    } else if (c == '~') {
      i = 242;
    } else if (c == '\u2116') {
      i = 243;
    } else if (c == '$') {
      i = 244;
    } else if (c == '^') {
      i = 245;
    } else if (c == '&') {
      i = 246;
    } else if (c == '{') {
      i = 247;
    } else if (c == '}') {
      i = 248;
    } else if (c == '<' || c == '(') {
      // Parentheses share the glyphs of the angle brackets, and the closing pair below does the
      // same.
      i = 249;
    } else if (c == '>' || c == ')') {
      i = 250;
    } else if (c == '|') {
      i = 251;
    } else if (c == '_') {
      i = 252;
    } else if (c == '\u00a2') {
      i = 253;
    } else if (c == '\u00a3') {
      i = 254;
    } else if (c == '\u00a4') {
      i = 255;
    } else if (c == '\u00a9') {
      i = 256;
    } else if (c == '\u00ae') {
      i = 257;
    } else if (c == ':') {
      i = 258;
    } else if (c == ';') {
      i = 259;
    } else if (c == ',') {
      i = 260;
    } else if (c == '+') {
      i = 261;
    } else if (c == '\'' || c == '"' || c == '\u2032' || c == '\u2033' || c == '\u00ab' || c == '\u00bb' || c == '\u201c' || c == '\u201d') {
      i = 262;
    } else if (c == '.') {
      i = 263;
    } else if (c == '-' || c == '\u2013' || c == '\u2014' || c == '\u2015' || c == '\u2212') {
      i = 264;
    } else if (c == '!') {
      i = 265;
    } else if (c == '*') {
      i = 266;
    } else if (c == '#') {
      i = 267;
    } else if (c == '%') {
      i = 268;
    } else if (c == '?') {
      i = 269;
    } else if (c == '/' || c == '\\') {
      // Slash and backslash share glyph 270.
      i = 270;
    } else if (c == '@') {
      i = 271;
    } else if (c == '\u00a1') {
      i = 272;
    } else if (c == '\u00bf') {
      i = 273;
    } else if (upperVariant) {
      if (c != '\u00e0' && c != '\u00c0') {
        if (c != '\u00e2' && c != '\u00c2') {
          if (c != '\u00e6' && c != '\u00c6') {
            if (c != '\u00e4' && c != '\u00c4') {
              if (c != '\u0105' && c != '\u0104') {
                if (c != '\u00e1' && c != '\u00c1') {
                  if (c != '\u00e7' && c != '\u00c7') {
                    if (c != '\u0107' && c != '\u0106') {
                      if (c != '\u010d' && c != '\u010c') {
                        if (c != '\u010f' && c != '\u010e') {
                          if (c != '\u0153' && c != '\u0152') {
                            if (c != '\u0113' && c != '\u0112') {
                              if (c != '\u00e8' && c != '\u00c8') {
                                if (c != '\u00ea' && c != '\u00ca') {
                                  if (c != '\u0119' && c != '\u0118') {
                                    if (c != '\u00e9' && c != '\u00c9') {
                                      if (c != '\u011b' && c != '\u011a') {
                                        if (c != '\u00ee' && c != '\u00ce') {
                                          if (c != '\u00ef' && c != '\u00cf') {
                                            if (c != '\u00ec' && c != '\u00cc') {
                                              if (c != '\u00ed' && c != '\u00cd') {
                                                if (c != '\u0142' && c != '\u0141') {
                                                  if (c != '\u0144' && c != '\u0143') {
                                                    if (c != '\u0148' && c != '\u0147') {
                                                      if (c != '\u00f1' && c != '\u00d1') {
                                                        if (c != '\u00f2' && c != '\u00d2') {
                                                          if (c != '\u00f4' && c != '\u00d4') {
                                                            if (c != '\u00f6' && c != '\u00d6') {
                                                              if (c != '\u00f3' && c != '\u00d3') {
                                                                if (c != '\u0159' && c != '\u0158') {
                                                                  if (c != '\u015b' && c != '\u015a') {
                                                                    if (c != '\u0161' && c != '\u0160') {
                                                                      if (c != '\u0165' && c != '\u0164') {
                                                                        if (c != '\u00f9' && c != '\u00d9') {
                                                                          if (c != '\u00fb' && c != '\u00db') {
                                                                            if (c != '\u016b' && c != '\u016a') {
                                                                              if (c != '\u00fa' && c != '\u00da') {
                                                                                if (c != '\u00fc' && c != '\u00dc') {
                                                                                  if (c != '\u016f' && c != '\u016e') {
                                                                                    if (c != '\u00fd' && c != '\u00dd') {
                                                                                      if (c != '\u017c' && c != '\u017b') {
                                                                                        if (c != '\u017e' && c != '\u017d') {
                                                                                          if (c != '\u017a' && c != '\u0179') {
                                                                                            // A character that passes every inequality and is
                                                                                            // not U+00DF leaves i at -1.
                                                                                            if (c == '\u00df') {
                                                                                              i = 234;
                                                                                            }
                                                                                          } else {
                                                                                            i = 233;
                                                                                          }
                                                                                        } else {
                                                                                          i = 232;
                                                                                        }
                                                                                      } else {
                                                                                        i = 231;
                                                                                      }
                                                                                    } else {
                                                                                      i = 230;
                                                                                    }
                                                                                  } else {
                                                                                    i = 229;
                                                                                  }
                                                                                } else {
                                                                                  i = 228;
                                                                                }
                                                                              } else {
                                                                                i = 227;
                                                                              }
                                                                            } else {
                                                                              i = 226;
                                                                            }
                                                                          } else {
                                                                            i = 225;
                                                                          }
                                                                        } else {
                                                                          i = 224;
                                                                        }
                                                                      } else {
                                                                        i = 223;
                                                                      }
                                                                    } else {
                                                                      i = 222;
                                                                    }
                                                                  } else {
                                                                    i = 221;
                                                                  }
                                                                } else {
                                                                  i = 220;
                                                                }
                                                              } else {
                                                                i = 219;
                                                              }
                                                            } else {
                                                              i = 218;
                                                            }
                                                          } else {
                                                            i = 217;
                                                          }
                                                        } else {
                                                          i = 216;
                                                        }
                                                      } else {
                                                        i = 215;
                                                      }
                                                    } else {
                                                      i = 214;
                                                    }
                                                  } else {
                                                    i = 213;
                                                  }
                                                } else {
                                                  i = 212;
                                                }
                                              } else {
                                                i = 211;
                                              }
                                            } else {
                                              i = 210;
                                            }
                                          } else {
                                            i = 209;
                                          }
                                        } else {
                                          i = 208;
                                        }
                                      } else {
                                        i = 207;
                                      }
                                    } else {
                                      i = 206;
                                    }
                                  } else {
                                    i = 205;
                                  }
                                } else {
                                  i = 204;
                                }
                              } else {
                                i = 203;
                              }
                            } else {
                              i = 202;
                            }
                          } else {
                            i = 201;
                          }
                        } else {
                          i = 200;
                        }
                      } else {
                        i = 199;
                      }
                    } else {
                      i = 198;
                    }
                  } else {
                    i = 197;
                  }
                } else {
                  i = 196;
                }
              } else {
                i = 195;
              }
            } else {
              i = 194;
            }
          } else {
            i = 193;
          }
        } else {
          i = 192;
        }
      } else {
        i = 191;
      }
    } else if (lowerVariant) {
      if (c != '\u00e0' && c != '\u00c0') {
        if (c != '\u00e2' && c != '\u00c2') {
          if (c != '\u00e6' && c != '\u00c6') {
            if (c != '\u00e4' && c != '\u00c4') {
              if (c != '\u0105' && c != '\u0104') {
                if (c != '\u00e1' && c != '\u00c1') {
                  if (c != '\u00e7' && c != '\u00c7') {
                    if (c != '\u0107' && c != '\u0106') {
                      if (c != '\u010d' && c != '\u010c') {
                        if (c != '\u010f' && c != '\u010e') {
                          if (c != '\u0153' && c != '\u0152') {
                            if (c != '\u0113' && c != '\u0112') {
                              if (c != '\u00e8' && c != '\u00c8') {
                                if (c != '\u00ea' && c != '\u00ca') {
                                  if (c != '\u0119' && c != '\u0118') {
                                    if (c != '\u00e9' && c != '\u00c9') {
                                      if (c != '\u011b' && c != '\u011a') {
                                        if (c != '\u00ee' && c != '\u00ce') {
                                          if (c != '\u00ef' && c != '\u00cf') {
                                            if (c != '\u00ec' && c != '\u00cc') {
                                              if (c != '\u00ed' && c != '\u00cd') {
                                                if (c != '\u0142' && c != '\u0141') {
                                                  if (c != '\u0144' && c != '\u0143') {
                                                    if (c != '\u0148' && c != '\u0147') {
                                                      if (c != '\u00f1' && c != '\u00d1') {
                                                        if (c != '\u00f2' && c != '\u00d2') {
                                                          if (c != '\u00f4' && c != '\u00d4') {
                                                            if (c != '\u00f6' && c != '\u00d6') {
                                                              if (c != '\u00f3' && c != '\u00d3') {
                                                                if (c != '\u0159' && c != '\u0158') {
                                                                  if (c != '\u015b' && c != '\u015a') {
                                                                    if (c != '\u0161' && c != '\u0160') {
                                                                      if (c != '\u0165' && c != '\u0164') {
                                                                        if (c != '\u00f9' && c != '\u00d9') {
                                                                          if (c != '\u00fb' && c != '\u00db') {
                                                                            if (c != '\u016b' && c != '\u016a') {
                                                                              if (c != '\u00fa' && c != '\u00da') {
                                                                                if (c != '\u00fc' && c != '\u00dc') {
                                                                                  if (c != '\u016f' && c != '\u016e') {
                                                                                    if (c != '\u00fd' && c != '\u00dd') {
                                                                                      if (c != '\u017c' && c != '\u017b') {
                                                                                        if (c != '\u017e' && c != '\u017d') {
                                                                                          if (c != '\u017a' && c != '\u0179') {
                                                                                            if (c == '\u00df') {
                                                                                              i = 184;
                                                                                            }
                                                                                          } else {
                                                                                            i = 183;
                                                                                          }
                                                                                        } else {
                                                                                          i = 182;
                                                                                        }
                                                                                      } else {
                                                                                        i = 181;
                                                                                      }
                                                                                    } else {
                                                                                      i = 180;
                                                                                    }
                                                                                  } else {
                                                                                    i = 179;
                                                                                  }
                                                                                } else {
                                                                                  i = 178;
                                                                                }
                                                                              } else {
                                                                                i = 177;
                                                                              }
                                                                            } else {
                                                                              i = 176;
                                                                            }
                                                                          } else {
                                                                            i = 175;
                                                                          }
                                                                        } else {
                                                                          i = 174;
                                                                        }
                                                                      } else {
                                                                        i = 173;
                                                                      }
                                                                    } else {
                                                                      i = 172;
                                                                    }
                                                                  } else {
                                                                    i = 171;
                                                                  }
                                                                } else {
                                                                  i = 170;
                                                                }
                                                              } else {
                                                                i = 169;
                                                              }
                                                            } else {
                                                              i = 168;
                                                            }
                                                          } else {
                                                            i = 167;
                                                          }
                                                        } else {
                                                          i = 166;
                                                        }
                                                      } else {
                                                        i = 165;
                                                      }
                                                    } else {
                                                      i = 164;
                                                    }
                                                  } else {
                                                    i = 163;
                                                  }
                                                } else {
                                                  i = 162;
                                                }
                                              } else {
                                                i = 161;
                                              }
                                            } else {
                                              i = 160;
                                            }
                                          } else {
                                            i = 159;
                                          }
                                        } else {
                                          i = 158;
                                        }
                                      } else {
                                        i = 157;
                                      }
                                    } else {
                                      i = 156;
                                    }
                                  } else {
                                    i = 155;
                                  }
                                } else {
                                  i = 154;
                                }
                              } else {
                                i = 153;
                              }
                            } else {
                              i = 152;
                            }
                          } else {
                            i = 151;
                          }
                        } else {
                          i = 150;
                        }
                      } else {
                        i = 149;
                      }
                    } else {
                      i = 148;
                    }
                  } else {
                    i = 147;
                  }
                } else {
                  i = 146;
                }
              } else {
                i = 145;
              }
            } else {
              i = 144;
            }
          } else {
            i = 143;
          }
        } else {
          i = 142;
        }
      } else {
        i = 141;
      }
    } else if (c == '\u00c0') {
      i = 141;
    } else if (c == '\u00c2') {
      i = 142;
    } else if (c == '\u00c6') {
      i = 143;
    } else if (c == '\u00c4') {
      i = 144;
    } else if (c == '\u0104') {
      i = 145;
    } else if (c == '\u00c1') {
      i = 146;
    } else if (c == '\u00c7') {
      i = 147;
    } else if (c == '\u0106') {
      i = 148;
    } else if (c == '\u010c') {
      i = 149;
    } else if (c == '\u010e') {
      i = 150;
    } else if (c == '\u0152') {
      i = 151;
    } else if (c == '\u0112') {
      i = 152;
    } else if (c == '\u00c8') {
      i = 153;
    } else if (c == '\u00ca') {
      i = 154;
    } else if (c == '\u0118') {
      i = 155;
    } else if (c == '\u00c9') {
      i = 156;
    } else if (c == '\u011a') {
      i = 157;
    } else if (c == '\u00ce') {
      i = 158;
    } else if (c == '\u00cf') {
      i = 159;
    } else if (c == '\u00cc') {
      i = 160;
    } else if (c == '\u00cd') {
      i = 161;
    } else if (c == '\u0141') {
      i = 162;
    } else if (c == '\u0143') {
      i = 163;
    } else if (c == '\u0147') {
      i = 164;
    } else if (c == '\u00d1') {
      i = 165;
    } else if (c == '\u00d2') {
      i = 166;
    } else if (c == '\u00d4') {
      i = 167;
    } else if (c == '\u00d6') {
      i = 168;
    } else if (c == '\u00d3') {
      i = 169;
    } else if (c == '\u0158') {
      i = 170;
    } else if (c == '\u015a') {
      i = 171;
    } else if (c == '\u0160') {
      i = 172;
    } else if (c == '\u0164') {
      i = 173;
    } else if (c == '\u00d9') {
      i = 174;
    } else if (c == '\u00db') {
      i = 175;
    } else if (c == '\u016a') {
      i = 176;
    } else if (c == '\u00da') {
      i = 177;
    } else if (c == '\u00dc') {
      i = 178;
    } else if (c == '\u016e') {
      i = 179;
    } else if (c == '\u00dd') {
      i = 180;
    } else if (c == '\u017b') {
      i = 181;
    } else if (c == '\u017d') {
      i = 182;
    } else if (c == '\u0179') {
      i = 183;
    } else if (c == '\u00df') {
      i = 184;
    } else if (c == '\u00e0') {
      i = 191;
    } else if (c == '\u00e2') {
      i = 192;
    } else if (c == '\u00e6') {
      i = 193;
    } else if (c == '\u00e4') {
      i = 194;
    } else if (c == '\u0105') {
      i = 195;
    } else if (c == '\u00e1') {
      i = 196;
    } else if (c == '\u00e7') {
      i = 197;
    } else if (c == '\u0107') {
      i = 198;
    } else if (c == '\u010d') {
      i = 199;
    } else if (c == '\u010f') {
      i = 200;
    } else if (c == '\u0153') {
      i = 201;
    } else if (c == '\u0113') {
      i = 202;
    } else if (c == '\u00e8') {
      i = 203;
    } else if (c == '\u00ea') {
      i = 204;
    } else if (c == '\u0119') {
      i = 205;
    } else if (c == '\u00e9') {
      i = 206;
    } else if (c == '\u011b') {
      i = 207;
    } else if (c == '\u00ee') {
      i = 208;
    } else if (c == '\u00ef') {
      i = 209;
    } else if (c == '\u00ec') {
      i = 210;
    } else if (c == '\u00ed') {
      i = 211;
    } else if (c == '\u0142') {
      i = 212;
    } else if (c == '\u0144') {
      i = 213;
    } else if (c == '\u0148') {
      i = 214;
    } else if (c == '\u00f1') {
      i = 215;
    } else if (c == '\u00f2') {
      i = 216;
    } else if (c == '\u00f4') {
      i = 217;
    } else if (c == '\u00f6') {
      i = 218;
    } else if (c == '\u00f3') {
      i = 219;
    } else if (c == '\u0159') {
      i = 220;
    } else if (c == '\u015b') {
      i = 221;
    } else if (c == '\u0161') {
      i = 222;
    } else if (c == '\u0165') {
      i = 223;
    } else if (c == '\u00f9') {
      i = 224;
    } else if (c == '\u00fb') {
      i = 225;
    } else if (c == '\u016b') {
      i = 226;
    } else if (c == '\u00fa') {
      i = 227;
    } else if (c == '\u00fc') {
      i = 228;
    } else if (c == '\u016f') {
      i = 229;
    } else if (c == '\u00fd') {
      i = 230;
    } else if (c == '\u017c') {
      i = 231;
    } else if (c == '\u017e') {
      i = 232;
    } else if (c == '\u017a') {
      i = 233;
    } else if (c == '\u00df') {
      i = 234;
    }

    // Range is -1 or 1..290. The caller must still check that the frame at this index exists in
    // font.frames.
    return i;
  }

  /**
   * Draws one line left to right from (x, y) without wrapping or treating newlines specially. A
   * null string draws nothing.
   */
  public final void drawString(Graphics g, int x, int y, String s) {
    if (s == null) {
      return;
    }

    // Local copies of the frames array and lineHeight, read once for the whole loop.
    Binding[] aglyph = font.frames;

    byte linespacing = lineHeight;

    // Advance used for characters that have no glyph, taken from the fallback character's frame.
    int spaceWidth = aglyph[charIndex(fallbackChar)].width;

    int posX = x;
    int y1 = y;

    for (int i1 = 0; i1 != s.length(); i1++) {
      char c = s.charAt(i1);

      int currentIdx;
      // Unmapped characters and mapped indices with no frame are skipped: nothing is drawn and the
      // pen moves by spaceWidth, with no charSpacing added.
      if ((currentIdx = charIndex(c)) < 0 || aglyph[currentIdx] == null) {
        posX += spaceWidth;
      } else {
        Binding glyphBoundings = aglyph[currentIdx];
        // Subtraction binds tighter than the shift, so the glyph is centred in the line height.
        // Example: lineHeight 12 and glyph height 8 give an offset of 2.
        int verticalOffset = linespacing - glyphBoundings.height >> 1;

        // Paints frame currentIdx of the font at the pen position through ImageCache.
        ImageCache.drawFrame(g, font, currentIdx, false, posX, y1 + verticalOffset);
        // Each drawn glyph advances the pen by charSpacing plus its own width.
        posX += charSpacing;
        posX += glyphBoundings.width;
      }
    }
  }

  /**
   * Measures the string with stringWidth and builds a Binding from x, y, w and h as the box, then
   * hands both to drawAligned.
   */
  public final void drawInBox(Graphics g, String s, int currentTime, int stepPerSec, boolean isVCentered, boolean enableClipping, int x, int y, int w,
      int h) {
    drawAligned(g, s, this.stringWidth(s), new Binding(x, y, w, h), currentTime, stepPerSec, isVCentered, enableClipping);
  }

  /**
   * The scroll position depends only on currentTime and stepPerSec, with no stored state.
   */
  private void drawAligned(Graphics g, String s, int strWidth, Binding r, int currentTime, int stepPerSec, boolean isVCentered,
      boolean enableClipping) {
    // Without vertical centring the text's top sits on the box top.
    int posY = r.y;

    if (isVCentered) {
      // Centres one line vertically in the box. Example: box height 20 and lineHeight 12 give posY
      // = r.y + 4. A box shorter than the line gives a negative shift, moving the text up.
      int vAlignDifference = r.height - lineHeight;

      posY = r.y + (vAlignDifference >> 1);
    }

    int posX = r.x;

    String spaceString = "";

    spaceString += fallbackChar;

    // Width of the single fallback character: stringWidth adds one charSpacing and then takes it
    // back off.
    int spaceWidth = stringWidth(spaceString);

    int availableWidth = r.width;
    // Negative when the text is wider than the box, which selects scrolling. Otherwise diff is the
    // free space.
    int diff = availableWidth - strWidth;

    if (diff < 0) {
      // Text wider than the box scrolls back and forth over time.
      int extraWidth = diff - (spaceWidth << 1);
      // The scroll range is the overflow plus one fallback width on each side, starting one
      // fallback width in from the box's left edge. Example: box 100, text 130 and spaceWidth 5
      // give diff -30 and extraWidth -40.
      int startX = posX + spaceWidth;
      // Scaled by 1000 so the cycle length is computed in the same units as currentTime.
      // Continuing the example: -40 * 1000 + 500 = -39500.
      int extraWidthPerSec = extraWidth * 1000 + 500;
      // Time for one sweep. The sign flip makes it positive. With stepPerSec 50 the example gives
      // 790. stepPerSec must be non-zero, and small enough that the result is at least 1;
      // otherwise the division and modulo below throw ArithmeticException.
      int cycleDuration = -extraWidthPerSec / Math.abs(stepPerSec);
      int iteration = currentTime / cycleDuration;
      // Odd-numbered sweeps run in the opposite direction, which gives the back-and-forth motion.
      // The direction alternates purely from currentTime.
      boolean shouldReverse = (iteration & 0x1) == 1;
      int localTime = currentTime % cycleDuration;
      int localPercentage = MathUtil.ratioPercent(localTime, cycleDuration);
      // Negative distance in pixels. Java division truncates toward zero, so the example gives
      // -39500 / 1000 = -39.
      int totalWidth = extraWidthPerSec / 1000;

      // totalWidth is negative, so forward sweeps move the text left from startX toward startX +
      // totalWidth, and reverse sweeps start there and return to startX. MathUtil's ratioPercent
      // and mulPercent turn localTime within cycleDuration into the offset along totalWidth.
      if (shouldReverse) {
        posX = startX + totalWidth - MathUtil.mulPercent(totalWidth, localPercentage);
      } else {
        posX = startX + MathUtil.mulPercent(totalWidth, localPercentage);
      }
    } else if (enableClipping) {
      posX = posX + (diff >> 1);
    }
    // The previous clip is saved and restored around the draw, so the scrolling text is cut at the
    // box edges without changing the caller's clip.
    Binding oldClip = ImageCache.getClip();

    ImageCache.setClip(r);

    drawString(g, posX, posY, s);

    ImageCache.setClip(oldClip);
  }

  /**
   * Width of one character for measuring. Unmapped characters count as the fallback glyph's width,
   * which matches how far drawString moves the pen for them.
   */
  private int charAdvance(char c) {
    int i;

    if ((i = charIndex(c)) < 0) {
      i = charIndex(fallbackChar);
    }

    // A mapped index whose frame is null is not caught here, unlike in drawString.
    return font.frames[i].width;
  }

  /**
   * Sum of advances with charSpacing between characters but not after the last. Example: widths 5
   * and 6 with charSpacing 1 give 5 + 1 + 6 + 1 - 1 = 12. An empty string gives 0. s must not be
   * null.
   */
  public final int stringWidth(String s) {
    int len = s.length();
    int width = 0;

    for (int i = 0; i < len; i++) {
      width += charAdvance(s.charAt(i));
      width += charSpacing;
    }

    // Removes the trailing spacing added after the last character. The test keeps an empty string
    // at 0.
    if (width != 0) {
      width -= charSpacing;
    }

    return width;
  }

  /**
   * Draws lines from index offset downward and stops at the first line that would cross the box
   * bottom, y + h, or at the end of the array. The return value is the first line not drawn, so a
   * caller can pass it back as offset to show the next page.
   */
  public final int drawLines(Graphics g, String[] lines, int x, int y, int w, int h, int offset, boolean center, int[] lineLengths) {
    // Rows are spaced by lineHeight plus leading.
    int currentLineHeight = lineHeight + leading;
    int posX = x;
    int posY = y;
    int line;

    // A line is drawn only if its whole row fits. Example: h 50 with a 12-pixel row fits rows at
    // y, y + 12, y + 24 and y + 36 (ending at y + 48), but not one at y + 48.
    for (line = offset; (line < lines.length) && (posY + currentLineHeight) <= (y + h); line++, posY += currentLineHeight) {
      if (center) {
        if (lineLengths != null) {
          // lineLengths, when given, holds precomputed widths indexed like lines, which avoids
          // measuring each line again. Subtraction binds before the shift, so the line is centred
          // in w.
          posX = x + (w - lineLengths[line] >> 1);
        } else {
          posX = x + (w - stringWidth(lines[line]) >> 1);
        }
      }
      drawString(g, posX, posY, lines[line]);
    }

    // Equals lines.length when every remaining line fit.
    return line;
  }

  /**
   * Same paging as drawLines, with gap extra pixels between rows. The return value again is the
   * first line not drawn.
   */
  public final int drawLinesWithGap(Graphics g, String[] lines, int x, int y, int w, int h, int offset, int gap, boolean center, int[] lineLengths) {
    int currentLineHeight = lineHeight + (leading + gap);
    int posX = x;
    int posY = y;
    int line;

    for (line = offset; (line < lines.length) && (posY + currentLineHeight) <= (y + h); line++, posY += currentLineHeight) {
      if (center) {
        if (lineLengths != null) {
          posX = x + (w - lineLengths[line] >> 1);
        } else {
          posX = x + (w - stringWidth(lines[line]) >> 1);
        }
      }
      drawString(g, posX, posY, lines[line]);
    }

    return line;
  }

  /**
   * Draws paired columns row by row: colL left-aligned at x and colR right-aligned so it ends at x
   * + w. Paging is bounded by colL's length, so colR needs at least as many entries as rows drawn.
   * The return value is the next row to show.
   */
  public final int drawColumns(Graphics g, String[] colL, String[] colR, int x, int y, int w, int h, int offset) {
    int currentlineheight = lineHeight + leading;
    int posY = y;
    int i;

    for (i = offset; ((i < colL.length) && (posY + currentlineheight) <= (y + h)); i++, posY += currentlineheight) {
      drawString(g, x, posY, colL[i]);
      // Right alignment measures each right-hand string, so a width wider than w starts it left of
      // x.
      drawString(g, x + w - stringWidth(colR[i]), posY, colR[i]);
    }

    return i;
  }

  // Splits text into lines no wider than w, breaking at spaces and newlines, or after '.', '-', '\\' and '/'.
  public final String[] wrapText(String s, int w) {
    // A null input gives null rather than an empty array.
    if (s == null) {
      return null;
    }
    // The fallback result: when the text is empty the loop never runs, and the caller gets a
    // one-element array holding s.
    String[] r = new String[1];

    r[0] = s;

    Vector entries = new Vector();
    char[] chars = s.toCharArray();
    int charsCount = chars.length;
    int maxWidth = 0;

    int iteration1;
    int iteration;
    // iteration1 is the scan position in chars and iteration counts the lines produced. Each pass
    // of the outer loop emits exactly one line and moves iteration1 past it.
    for (iteration1 = iteration = 0; iteration1 < charsCount;) {
      int startIndex = iteration1;
      // Each line's width starts at zero from startIndex.
      int currentWidth = 0;

      int breakIndex = -1;
      int punctuationIndex = -1;
      int lastValidWidth = currentWidth;
      // Adds characters until the running width passes w. The loop also ends early on a newline or
      // at the end of the text. Example with w 20 and every advance 4: "ab cd" reaches 25 at 'd',
      // so it breaks at the space and gives "ab". The next pass gives "cd" through the end-of-text
      // case.
      while (currentWidth <= w) {
        // lastValidWidth is the width before the current character, so it is the last width known
        // to fit.
        lastValidWidth = currentWidth;
        // Uses a fixed 1-pixel gap per character rather than charSpacing when judging fit.
        currentWidth += charAdvance(chars[iteration1]) + 1;
        if (chars[iteration1] == ' ') {
          // Only the most recent space is remembered, so the line ends at the last space that
          // fits.
          breakIndex = iteration1;
        } else if (".-\\/".indexOf(chars[iteration1]) >= 0) {
          // A break after '.', '-', '\\' or '/' keeps that character on the current line, hence
          // punctuationIndex + 1 below.
          punctuationIndex = iteration1;
        } else {
          // A newline forces a break at once without advancing iteration1, so the line ends just
          // before the newline.
          if (chars[iteration1] == '\n') {
            breakIndex = iteration1;
            break;
          }
        }

        iteration1++;
        if (iteration1 >= charsCount && currentWidth <= w) {
          // Reaching the end of the text within w counts as a break at charsCount. The increment
          // after the line is added then ends the outer loop.
          breakIndex = iteration1;
          lastValidWidth = currentWidth;
          break;
        }
      }

      // The preference order is: the last space or newline, then the character after the last
      // punctuation break, then a hard cut before the character that passed w, unless it is the
      // line's first.
      int finalIndex = breakIndex >= 0 ? breakIndex : punctuationIndex >= 0 ? punctuationIndex + 1 : Math.max(iteration1 - 1, startIndex + 1);
      // At least one character is taken on a hard cut, so the outer loop always advances. An empty
      // line comes only from a break at startIndex, such as a leading space or consecutive
      // newlines.
      int len = finalIndex - startIndex;
      String word = len != 0 ? new String(chars, startIndex, len) : "";

      entries.addElement(word);
      maxWidth = Math.max(maxWidth, lastValidWidth);
      // Picks up again at the break. When a space or newline ends the line, the increment below
      // also skips that character, so it appears in neither line.
      iteration1 = startIndex + len;
      // Counts lines so the Vector can be copied into an array of exactly that size.
      iteration++;

      if (breakIndex >= 0) {
        iteration1++;
      }
    }

    // The result holds one entry per produced line, in order.
    if (iteration > 0) {
      r = new String[iteration];
      for (int i = 0; i < iteration; i++) {
        r[i] = (String) entries.elementAt(i);
      }
    }

    return r;
  }
}
