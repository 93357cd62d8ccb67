<CsoundSynthesizer>
<CsOptions>
-d -m0 -odac
</CsOptions>
<CsInstruments>
sr = 44100
ksmps = 64
nchnls = 2
0dbfs = 1

seed 0
gaL init 0
gaR init 0

; Strikes a chime at random moments: slider1 sets how often.
instr 1
kRate = 0.2 + 8 * chnget:k("slider1")
kDice random 0, 1
if kDice < kRate / kr then
	event "i", 2, 0, 1.5, int(random:k(1, 6.999)), random:k(0, 1)
endif
endin

; One chime: p4 is the sample (soundin.1 to soundin.6), p5 its place between left and right.
instr 2
aSig soundin p4
aL, aR pan2 aSig * 0.5, p5
gaL += aL
gaR += aR
endin

; Reverb (slider2) and volume (slider3, 0 silent) over the whole pad.
instr 99
aWetL, aWetR reverbsc gaL, gaR, 0.85, 12000
aMix = interp(chnget:k("slider2"))
aVol = interp(chnget:k("slider3"))
outs (gaL + aWetL * aMix) * aVol, (gaR + aWetR * aMix) * aVol
clear gaL, gaR
endin
</CsInstruments>
<CsScore>
i 1 0 z
i 99 0 z
</CsScore>
</CsoundSynthesizer>
