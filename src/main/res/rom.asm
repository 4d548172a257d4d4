; rom.bin: the game data that GameLogic reads from memory 0x0000..0x3FFF (see tools/mkres.py for
; the directives). Every value here is our own design, worked out from the rules in GameLogic.java.
; Frames: the MIDlet runs about 60 game steps a second, so 60 frames are one second.

; ---- advanceAnimation: limits of the 4 cascaded counters at 0x4C86 (low nibble, whole byte) ----
; Timed commands of class 1 tick every 6 frames (0.1 s), class 2 every 60 (1 s), class 3 every 600.
org 0x0219
        db 6, 0xA0,  10, 0x60,  10, 0x60,  10, 0x60

; ---- timed commands, copied by copyRun: [class << 6 | countdown, command, argument] ----
; Commands: 0 step 0x4E04, 1 step 0x4E03, 2 step 0x4E02, 3 step 0x4DD1, 4 remove the fruit,
; 5 blank the fruit score, 6 blank string 6, 7 step 0x4E06, 8 step 0x4E07, 9 step 0x4E08.
org 1419        ; drawMessage1: the introduction's next line after 1 s
        db 0x40|10, 2, 0
org 1438        ; drawMessage2: the next name after 0.5 s
        db 0x40|5, 2, 0
org 1696        ; setupLevel: the game starts 2 s after its texts
        db 0x80|2, 1, 0
org 2232        ; showReadyText: play begins after 2 s ...
        db 0x80|2, 0, 0
org 2236        ; ... and string 6 goes with it
        db 0x80|2, 6, 0
org 2393        ; waitForInput, no lives left: back to the title after 3 s
        db 0x80|3, 0, 0
org 2487        ; showGameOver, the round restart: play again after 2 s ...
        db 0x80|2, 0, 0
org 2497        ; ... and string 6 goes with it (in a game)
        db 0x80|2, 6, 0
org 2521        ; finishMaze, maze cleared: the flashing starts after 1 s
        db 0x80|1, 0, 0
org 2544        ; flashMaze: each flash step lasts 0.2 s
        db 0x40|2, 0, 0
org 2596        ; showCredits: the next level's setup after 0.3 s
        db 0x40|3, 0, 0
org 3833        ; checkFruit: the fruit leaves after 10 s
        db 0x80|10, 4, 0
org 0x126F      ; eatGhost: a caught chaser's score shows for 1 s
        db 0x40|10, 3, 0
org 6597        ; moveAll, fruit eaten: its score shows for 2 s
        db 0x80|2, 5, 0
org 8554        ; checkState31, first intermission: the chase turns after 2 s
        db 0x80|2, 7, 0
org 8598        ; finishStart: the next level 1 s after the first intermission
        db 0x80|1, 0, 0
org 8668        ; initIntro, second intermission: 1 s
        db 0x80|1, 8, 0
org 8805        ; checkIntro128: 1 s
        db 0x80|1, 8, 0
org 8832        ; checkIntro9: 1 s
        db 0x80|1, 8, 0
org 8839        ; afterIntro: 2 s
        db 0x80|2, 8, 0
org 8920        ; checkEnd255, third intermission: 2 s
        db 0x80|2, 9, 0
org 8963        ; endSequence: the next level after 1 s
        db 0x80|1, 0, 0

; ---- loadLevel: 6 bytes per level slot ----
; [speed block at 0x330F, byte for 0x4DB0, index into 0x0843, 0x084F, 0x0861, 0x0873]
org 0x0796
        db 0, 0, 0, 0, 0, 0     ; slot 0: level 1
        db 1, 0, 1, 1, 1, 0     ; slot 1: level 2
        db 2, 0, 2, 2, 2, 1     ; slot 2: levels 3-4
        db 3, 0, 2, 3, 3, 1     ; slot 3: levels 5-8
        db 4, 0, 2, 4, 4, 1     ; slot 4: levels 9-12
        db 4, 0, 2, 4, 5, 1     ; slot 5: levels 13-16
org 0x0796 + 6 * 19
        db 5, 0, 0, 0, 0, 0     ; slot 19: the intermissions (showCredits)
        db 4, 0, 2, 4, 5, 1     ; slot 20: the last level, repeated, and the demo (runPhase case 28)

org 0x0843      ; checkRelease1..3: cleared tiles before chasers 2, 3 and 4 leave the house
        db 0, 20, 50
        db 0, 0, 30
        db 0, 0, 0
org 0x084F      ; checkSpeedUp: tiles left when chaser 1 speeds up, then speeds up again
        db 20, 10,  30, 15,  40, 20,  50, 25,  60, 30
org 0x0861      ; endPowerMode: frightened time in its calls (two a frame)
        dw 720, 600, 480, 360, 240, 120
org 0x0873      ; checkIdleRelease: frames without a cleared tile before the next chaser leaves
        dw 240, 180

; ---- checkFruit: per level 0..20, [sprite code, colour, score entry] ----
org 0x0EFD
        db 0, 20, 6
        db 1, 21, 7
        db 2, 22, 8,   2, 22, 8
        db 3, 23, 9,   3, 23, 9
        db 4, 24, 10,  4, 24, 10
        db 5, 26, 11,  5, 26, 11
        db 6, 27, 12,  6, 27, 12
        db 7, 28, 13,  7, 28, 13,  7, 28, 13,  7, 28, 13,  7, 28, 13,  7, 28, 13,  7, 28, 13
        db 7, 28, 13,  7, 28, 13

; ---- setupTable: the bonus-life score (BCD ten-thousands and thousands) and the level sequence ----
org 0x2728
        db 0x10                 ; 10000
org 0x272C
        dw levels
org 0x2730
levels:                         ; level slots in play order; stepPattern stays on the final 20
        db 0, 1, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 20

; ---- drawScore: BCD points per score entry, low pair first ----
org 0x2B17
        dw 0x0010, 0x0050                       ; dot, energizer
        dw 0x0300, 0x0600, 0x1200, 0x2400       ; chasers caught in a row
        dw 0x0100, 0x0200, 0x0400, 0x0600, 0x0900, 0x1200, 0x2500, 0x4000  ; fruits

; ---- drawPattern: one rectangle [address low, high, code, width, rows], blanking the cells
; beside the lives ----
org 0x2B73
        db 0x1C, 0x40, 0x40, 2, 2

; ---- direction deltas (dx, dy): 0 right, 1 down, 2 left, 3 up. chooseTarget may scan on past
; direction 3, so the four pairs are repeated ----
org 0x32FF
        db 0x00, 0xFF,  0x01, 0x00,  0x00, 0x01,  0xFF, 0x00
        db 0x00, 0xFF,  0x01, 0x00,  0x00, 0x01,  0xFF, 0x00

; ---- loadPatterns: speed blocks of 42 bytes (room for 7) ----
; Pace words (n of 32 bits set): a move each time a 1 leaves bit 31, called twice a frame.
;   paceWords 0 player, 1 player with an energizer, 2 and 3 chaser 1 after its two speed-ups,
;   then 4 chasers, 5 frightened chasers, 6 chasers in the side passage.
; Then 7 words: the frame counts at which the chasers switch between corners and chasing.
org 0x330F
        ; block 0, level 1
        dd 0x55555555, 0x55AB55AB, 0x55555555, 0x2AAA5555   ; 16, 18, 16, 15
        dd 0x2A552A55, 0x11111111, 0x08442211               ; 14, 8, 7
        dw 360, 1440, 1800, 2880, 3120, 4560, 4740
        ; block 1, level 2
        dd 0x55AB55AB, 0x56B5AD6B, 0x55AB55AB, 0x5555AAAB   ; 18, 19, 18, 17
        dd 0x55555555, 0x11224489, 0x11111111               ; 16, 9, 8
        dw 300, 1500, 1800, 3000, 3180, 4980, 5100
        ; block 2, levels 3-4
        dd 0x56B5AD6B, 0x5B5B5B5B, 0x56B5AD6B, 0x55AB55AB   ; 19, 20, 19, 18
        dd 0x5555AAAB, 0x11224489, 0x11111111               ; 17, 9, 8
        dw 300, 1500, 1800, 3000, 3180, 6780, 6900
        ; block 3, levels 5-8
        dd 0x5B5B5B5B, 0x5B6DB6DB, 0x5B6DB6DB, 0x5B5B5B5B   ; 20, 21, 21, 20
        dd 0x56B5AD6B, 0x12491249, 0x11224489               ; 19, 10, 9
        dw 300, 1500, 1800, 3000, 3180, 6780, 6900
        ; block 4, levels 9 and on, and the demo
        dd 0x5B5B5B5B, 0x5B6DB6DB, 0x6DB76DB7, 0x5B6DB6DB   ; 20, 21, 22, 21
        dd 0x5B5B5B5B, 0x12491249, 0x11224489               ; 20, 10, 9
        dw 240, 1440, 1740, 2940, 3060, 9000, 9060
        ; block 5, the intermissions
        dd 0x5B5B5B5B, 0x5B5B5B5B, 0x5B5B5B5B, 0x5B5B5B5B   ; 20
        dd 0x5B5B5B5B, 0x12491249, 0x12491249               ; 20, 10, 10
        dw 240, 1440, 1740, 2940, 3060, 9000, 9060

; ---- the maze, as the screen shows it: '#' wall, '-' door, '.' dot, 'o' energizer ----
; drawMaze takes the right half (memory rows 2..15, '#' as 0xD0, '-' as 0xCE) and mirrors it;
; drawDots places the 240 dots. The energizers come from 0x4E34 (fillDots). The chasers'
; house is in the middle, the side passage on row 15; strings 3, 5, 6 and the fruit scores are
; written on the blank rows 12 and 18.
;   |############################|   1
;   |#..........................#|   2
;   |#.#######.########.#######.#|   3
;   |#o#######.########.#######o#|   4
;   |#.#######.########.#######.#|   5
;   |#..........................#|   6
;   |####.#.##############.#.####|   7
;   |####.#.##############.#.####|   8
;   |#....#.              .#....#|   9
;   |#.####.## ######## ##.####.#|  10
;   |#.####.## ######## ##.####.#|  11
;   |#......##          ##......#|  12
;   |######.## ###--### ##.######|  13
;   |######.## #      # ##.######|  14
;   |          #      #          |  15
;   |######.## #      # ##.######|  16
;   |######.## ######## ##.######|  17
;   |######.##          ##.######|  18
;   |######.## ######## ##.######|  19
;   |######.## ######## ##.######|  20
;   |#..........................#|  21
;   |#.##.#.##############.#.##.#|  22
;   |#.##.#.##############.#.##.#|  23
;   |#o...#......    ......#...o#|  24
;   |######.##.##.##.##.##.######|  25
;   |######.##.##.##.##.##.######|  26
;   |#......##....##....##......#|  27
;   |#.#######.##.##.##.#######.#|  28
;   |#.#######.##.##.##.#######.#|  29
;   |#..........................#|  30
;   |############################|  31
org 0x3435
        maze                    ; up to 0x35B4, ended by 0
org 0x35B5
        dots                    ; 240 steps, up to 0x36A4

; ---- drawText (tag 28): a word per string number, pointing at its record ----
; Record: offset of the first cell from 0x4000 (bit 15 set: the next character one cell lower, the
; status lines; clear: one screen column to the right), the characters, 0x2F, one colour with bit 7
; set. A blanked string takes its colour from the record after it, so one follows each.
org 0x36A5
        dw s0,  s0,  s0,  s3,  s0,  s5,  s6,  s0,  s0,  s0      ; 0-9
        dw s0,  s0,  s12, s13, s0,  s15, s0,  s17, s18, s19     ; 10-19
        dw s20, s0,  s22, s0,  s0,  s0,  s0,  s27, s28, s29     ; 20-29
        dw s30, s31, s32, s33, s34, s0,  s0,  s0,  s0,  s0      ; 30-39
        dw s0,  s0,  s0,  s0,  s0,  s0,  s0,  s47, s0,  s49     ; 40-49
        dw s0,  s51, s0,  s53                                   ; 50-53
org 0x3713
s0:     dw 0x83D1               ; the high-score label in the top line; loadAssets writes its
        db "          ", 0x2F, 0x87   ; 10 letters at 0x3715, the first at 0x43D1
s3:     dw 0x028C               ; row 12, columns 9-18, until the round begins
        db "PLAYER ONE", 0x2F, 0x85
s6:     dw 0x0252               ; row 18, columns 11-15, until play begins
        db "READY", 0x2F, 0x86
s5:     dw 0x0292               ; row 18, columns 9-17
        db "GAME OVER", 0x2F, 0x81
s27:    dw 0x0232               ; fruit scores: row 18, columns 12-15, where the fruit stood
        db " 100", 0x2F, 0x83
s28:    dw 0x0232
        db " 200", 0x2F, 0x83
s29:    dw 0x0232
        db " 400", 0x2F, 0x83
s30:    dw 0x0232
        db " 600", 0x2F, 0x83
s31:    dw 0x0232
        db " 900", 0x2F, 0x83
s32:    dw 0x0232
        db "1200", 0x2F, 0x83
s33:    dw 0x0232
        db "2500", 0x2F, 0x83
s34:    dw 0x0232
        db "4000", 0x2F, 0x83
; the introduction (runPhase): a header, then each chaser's name and nickname beside its picture
s12:    dw 0x02C2               ; row 2, from column 7
        db "NAME      NICKNAME", 0x2F, 0x87
s20:    dw 0x02C5               ; chaser 1, row 5
        db "BLAZE", 0x2F, 0x81
s13:    dw 0x0185
        db "HUNTER", 0x2F, 0x81
s22:    dw 0x02C8               ; chaser 2, row 8
        db "ROSE", 0x2F, 0x83
s15:    dw 0x0188
        db "AMBUSHER", 0x2F, 0x83
s51:    dw 0x02CB               ; chaser 3, row 11
        db "SKY", 0x2F, 0x85
s47:    dw 0x018B
        db "FICKLE", 0x2F, 0x85
s53:    dw 0x02CE               ; chaser 4, row 14
        db "AMBER", 0x2F, 0x87
s49:    dw 0x018E
        db "LOAFER", 0x2F, 0x87
s17:    dw 0x8278               ; column 10: an energizer on row 24 and a dot on row 22
        db 0x14, 0x40, 0x10, 0x2F, 0x90
s18:    dw 0x0236               ; row 22, from column 12
        db "10 PTS", 0x2F, 0x87
s19:    dw 0x0238               ; row 24, from column 12
        db "50 PTS", 0x2F, 0x87
        db 0x2F, 0x87           ; the colour a blanked s19 takes

; ---- drawLevelIcons: per level 1..19, [first of the icon's four tile codes, colour] ----
org 0x3B08
        db 0x90, 20,  0x94, 21,  0x98, 22,  0x98, 22,  0x9C, 23,  0x9C, 23,  0xA0, 24,  0xA0, 24
        db 0xA4, 26,  0xA4, 26,  0xA8, 27,  0xA8, 27,  0xAC, 28,  0xAC, 28,  0xAC, 28,  0xAC, 28
        db 0xAC, 28,  0xAC, 28,  0xAC, 28
