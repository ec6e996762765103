7
http://localhost:18765/lk
Loading...
OK
Back
news.lk
Town news: nothing happened today, as usual.
weather.lk
Weather: rain in the morning, sun later.
Page not found. Check the address.
The page does not answer. Try another address.
scentshop.lk
ScentShop:
Perfume for 99 gold, here in 2 or 3 days. Buy it?
goldchain.lk
GoldChain:
A necklace for 200 gold, here in 2 or 3 days. Buy it?
silkhouse.lk
SilkHouse:
A silk scarf for 400 gold, here in 2 or 3 days. Buy it?
exambook.lk
ExamBook:
Book a private exam with her on ^3?
Fee 400 gold
Fee 800 gold
Fee 1200 gold
Fee 1700 gold
Fee 2500 gold
Your order is on its way.
You already have a booking.
You do not have enough gold.
Maybe another time.
Yes
No
Gifts
a stranger
a friend
a good friend
a sweetheart
her true love
Unused
Power
Wisdom
Love
Unused
Status
Nobody
Newcomer
Shy guy
Nice guy
Charmer
Smooth talker
Heartthrob
Ladies' man
Legend
Who are you?
an athlete
a romantic
a bookworm
Name for the table:
Send your score?
Please wait...
No connection.
The server said no.
Try again?
Your name:
Jack
Monday
Tuesday
Wednesday
Thursday
Friday
Saturday
Sunday
Main menu
Continue
New game
Sound: on
Sound: off
How to play
About
Exit
Press fire
Your rank
You
Her
Teacher
Coach
Boss
Barman
Voice
perfume
necklace
silk scarf
Unused
flowers
chocolates
candy
My room
School
Shop
Gym
Work
Library
Bar
Computer
Care
Sleep
Daydream
Read mail
Flowers 15$
Chocolate 20$
Candy 10$
Flirt
Lesson
Study date
Exam
Read
Tutor
Help out
Train
Sauna
Fight
Babysit
Cashier
Boxing
Night job
Chat
Browse
Shower
Call mom
Photo
Gift
Talk
Dance
Talk
Compliment
Drink
Hold hands
Go inside
Back
To map
a nobody
the lucky one
a rising star
a charmer
a heartthrob
a legend
Unused
Unused
#
#0 intro start
It is the first of September. A new school year starts today.
#1 intro, before the name form
Before anything else, tell me your name.
#2 intro, after the name form
Hello, ^0. This year you want to find a girlfriend.
#3 intro, after the character list
So you are ^1. Let us look at the town map.
#4 first map text
This is the town. Move with the arrows and press fire to go somewhere.
Left soft key shows your status, right soft key saves and goes to the menu.
#5 work closed
It is Sunday. Work is closed today.
#6 daydream 1
You look out of the window and dream of her smile.
#7 daydream 2
You count the clouds. There are eleven of them.
#8 daydream 3
You think about what to say to her tomorrow.
#9 daydream 4
You dream of a big house by the sea.
#10 daydream 5
You dream that you are famous. Then the alarm rings.
#11 chat 1
You chat all evening with a nice stranger. Nothing else happens.
#12 chat 2
You chat for hours. Your eyes hurt now.
#13 chat 3, black key
A stranger in the chat sends you a black key by post. Strange.
#14 first lesson
Your first lesson. The teacher gives you a lab card.
#15 lesson 1
4Good morning, class. Today we learn about rivers.
#16 lesson 2
4Open your books. Today is grammar day.
#17 lesson 3
4Quiet, please. We start with a short test.
#18 after lesson 1
The lesson ends. Rivers are longer than you thought.
#19 after lesson 2
The lesson ends. You know five new words.
#20 after lesson 3
The lesson ends. The test was not so hard.
#21 exam, low score
You take the exam. You pass, but only just.
#22 exam, no booking today
You take the exam alone. It goes fine.
#23 private exam
Today is your private exam, and she is there too.
#24 private exam, bonus
You pass with top marks and get a bonus.
#25 private exam, date
After the exam she asks you out. You go on a date.
#26 first study date
You study together. She gives you her lucky pen.
#27 topic
You study history together. She knows every date.
#28 topic, golden shoes
She says your shoes are old and gives you a pair of golden shoes.
#29 topic
You study maths. She solves the problems faster than you.
#30 topic
You read poems aloud. She laughs at your voice.
#31 topic
You draw maps of the world. Yours looks like a potato.
#32 topic
You learn French words. She teaches you how to say hello.
#33 topic
You study plants. She knows the name of every flower.
#34 topic
You study the stars. She shows you her favourite one.
#35 topic
You do chemistry homework. Nothing explodes this time.
#36 topic
You study music. She hums a song while she writes.
#37 topic
You practise a speech. She claps at the end.
#38 topic
You study biology. She draws a very cute frog.
#39 topic
You learn about old kings. Most of them were grumpy.
#40 topic
You study physics. She explains why apples fall.
#41 topic
You write an essay together. Hers is much longer.
#42 topic
You study the weather. It starts to rain outside.
#43 topic
You learn about art. She likes blue paintings best.
#44 topic
You study geography. She wants to visit the mountains.
#45 topic
You read a short story. It has a happy ending.
#46 topic
You study computers. She types twice as fast as you.
#47 topic
You learn about animals. She loves the owls.
#48 topic
You study languages. She speaks three already.
#49 topic
You study for a long time. She falls asleep on the books.
#50 shop item 4
You buy fresh flowers.
#51 shop item 5
You buy a box of chocolates.
#52 shop item 6
You buy a bag of candy.
#53 library read
You read a thick book. You feel wiser.
#54 tutor
The tutor opens a big book and starts the lesson.
#55 tutor fail
The tutor talks for hours. You fall asleep at the desk.
#56 help out, paid
You help the librarian all day and earn 15 gold.
#57 help out, unpaid
You help the librarian. There is no pay today.
#58 school closed
It is the weekend. The school is closed.
#59 gym train
You lift weights. You feel stronger.
#60 sauna
You sit in the sauna and relax.
#61 fight
You step into the ring. The crowd shouts.
#62 fight won
You win the fight, but you lose the charm and the key in the crowd.
#63 fight lost
You lose the fight. Ouch.
#64 night job
At night you sneak into the old warehouse.
#65 night job, away
You get away, but you drop the charm and the key.
#66 night job, caught
The guard catches you. You pay 20 gold to go home.
#67 study date gift 1
She likes your gift very much.
#68 study date gift 2
She smiles and puts your gift in her bag.
#69 private exam morning
Today is the day of your private exam.
#70 nothing to give
You have nothing to give her.
#71 gift liked
She loves your gift.
#72 gift disliked
She does not care much for that.
#73 gift already given
You already gave her a gift today.
#74 refusal
She is not in the mood for that.
#75 drink
You share a drink and talk about school.
#76 compliment 1
2You have lovely eyes.
#77 compliment 2
2Your laugh makes my day.
#78 compliment 3
2You look great tonight.
#79 hold hands
She takes your hand and smiles. To her you are ^2.
#80 date photo
Click! A nice photo of the two of you.
#81 right 1
3That is exactly what I think!
#82 right 2
3You know me so well.
#83 right 3
3I like that answer.
#84 wrong 1
3Hmm, I do not agree.
#85 wrong 2
3That is not funny.
#86 wrong 3
3Really? How strange.
#87 question
3What do you like to do on Sunday?
#88 answers
1Long walks
Sleep all day
Watch cartoons
#89 question
3What is my favourite colour?
#90 answers
1Blue
Brown
Grey
#91 question
3Do you like cats?
#92 answers
1Yes, very much
No, never
#93 question
3What should we eat tonight?
#94 answers
1Pasta by candle
Cold leftovers
Nothing at all
#95 question
3Which music do you like?
#96 answers
1Slow songs
Car alarms
#97 question
3Where would you like to travel?
#98 answers
1To the sea
To the dentist
#99 question
3What do you like to read?
#100 answers
1Poems
Bus tickets
Nothing
#101 question
3Do you dance?
#102 answers
1Yes, with you
Only alone
#103 question
3What is the best season?
#104 answers
1Spring
Mud season
#105 question
3What do you think of my hair?
#106 answers
1It looks great
It needs a cut
What hair?
#107 question
3Do you like to cook?
#108 answers
1I love cooking
I burn water
#109 question
3What pet should I get?
#110 answers
1A kitten
A spider
A rock
#111 question
3Are you good at maths?
#112 answers
1Good enough
What is maths?
#113 question
3What do you do when it rains?
#114 answers
1Read together
Complain a lot
#115 question
3Do you like my dress?
#116 answers
1It is lovely
It is yellow
What dress?
#117 question
3What is your dream job?
#118 answers
1Doctor
Couch tester
#119 question
3Do you write letters?
#120 answers
1Yes, by hand
Never
#121 question
3What gift do you like most?
#122 answers
1A kind word
Socks
Nothing
#123 question
3Do you like the snow?
#124 answers
1Snowball fights
I hate the cold
#125 question
3Who was your first love?
#126 answers
1You are
My bicycle
#127 question
3Will you call me tomorrow?
#128 answers
1Of course
Maybe next year
#129 unused
Nothing here.
#130 unused
Nothing here.
#131 order arrived
The post brings your order: ^5.
#132 enough
That is enough for now.
#133 exam scandal
Rumours about you reached the teacher. The exam is called off.
#134 neglect
You look a mess. Take a shower first.
#135 flirt 1
You wink at a girl in the hall. She winks back.
#136 flirt 2
You carry books for a classmate. She thanks you.
#137 flirt 3
You tell a joke in the break. Everyone laughs.
#138 bar locked
The doorman says you are not famous enough yet.
#139 bar photo
She poses for a photo with you.
#140 bar finale
You dance all night long. At the end she says yes!
#141 rank 1
New rank: Newcomer. People call you ^6.
#142 rank 2
New rank: Shy guy. People call you ^6.
#143 rank 3
New rank: Nice guy. People call you ^6.
#144 rank 4
New rank: Charmer. People call you ^6.
#145 rank 5
New rank: Smooth talker. People call you ^6.
#146 rank 6
New rank: Heartthrob. People call you ^6.
#147 rank 7
New rank: Ladies' man. People call you ^6.
#148 rank 8
New rank: Legend. People call you ^6.
#149 charm 1
You wake up with a shiny charm around your neck.
#150 charm 2
Everyone stares at the charm. Nobody talks to you.
#151 charm 3
The teacher asks you to take the charm off. It will not come off.
#152 charm end
Maybe a fight or a night job will get rid of it.
#153 character list
Athlete: strong
Romantic: charming
Bookworm: clever
#154 bar quiz right 1
3You are fun to talk to.
#155 bar quiz right 2
3Stay a bit longer.
#156 bar quiz right 3
3I could listen to you all night.
#157 new game list
1Start a new game
Back to the menu
#158 about
A small dating game. All texts and pictures here are placeholders.
#159 work paid
You earn ^4 gold.
#160 work failed
It went wrong. You earn nothing.
#161 work accident
You get hurt and need a long rest. No pay today.
#162 game over
The school year is over and you are still alone. Your code: ^7
#163 cannot
You are too tired for that.
#164 no gold
You do not have enough gold.
#165 study date before lesson
Go to a lesson first.
#166 exam without pen
You need her lucky pen for the exam.
#167 no black key
You need the black key for that.
#168 no golden shoes
You need golden shoes for that.
#169 nothing to give
You have nothing to give.
#170 shower
You take a long shower. You look neat again.
#171 call mom
You call your mother. The rumours stop.
#172 cheat name
Nice try. That name gets no ending.
#173 how to play
Arrows move, fire selects.
Left soft key: status. Right soft key: save and menu.
Win her heart before the New Year.
#174 babysit rules
Babysitting: look at the number and press 1, 2 or 3 for that kid.
#175 cashier rules
Cashier: move the mug left and right to catch the coins.
#176 boxing rules
Boxing: press 6, 3 or 9 to punch. Win on points.
#177 not tired
You are not tired.
#178 read mail
You read your mail. Nothing new.
#179 finale in December
It is Christmas, and you are together. Your code: ^7
#180 finale
Together at last. Your code: ^7
#
